/*
 * Renders the account-intake form as one long Compose column. The steps run in order: pick a game,
 * tick its screenshot checklist, upload screenshots, ask the AI for an estimate, optionally type
 * asset quantities and preview a table price, then confirm an appraised value before moving on.
 * Almost all state is hoisted into constructor fields (snapshot states, maps and lists), so edits
 * here immediately recompose the caller and are visible to it. Network work goes through
 * AppViewModel, and busy or error flags come back through actionState and valuationState.
 */
package com.calbera.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calbera.app.data.Game
import com.calbera.app.data.PreviewValueResponse
import com.calbera.app.data.ValuationEstimateResponse
import com.calbera.app.data.absoluteMediaUrl
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.AsyncData
import com.calbera.app.ui.IntakeActionState
import com.calbera.app.ui.components.SectionTitle
import com.calbera.app.ui.theme.mutedText
import com.calbera.app.ui.theme.warning
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state handles, derived values and activity-result launchers the form needs. The caller
 * builds it and calls Content(). The plain values (selectedGame, loanAmount, ratio,
 * valuationReady, buyRatio) are fixed per instance, while the State fields are read live during
 * each composition and in click handlers.
 */
internal class IntakeFormContent(
    private val selectedGameIdState: MutableState<Int?>,
    private val regionState: MutableState<String>,
    private val appraisedValueState: MutableState<String>,
    private val viewModel: AppViewModel,
    private val selectedGame: Game?,
    private val uploadedPaths: SnapshotStateList<String>,
    private val loanAmount: Double,
    private val ratio: Double,
    private val valuationReady: Boolean,
    private val detailsExpandedState: MutableState<Boolean>,
    private val currentStepState: MutableIntState,
    private val scope: CoroutineScope,
    private val scrollState: ScrollState,
    private val gamesState: State<AsyncData<List<Game>>>,
    private val assets: SnapshotStateMap<String, String>,
    private val checkedScreenshots: SnapshotStateMap<String, Boolean>,
    private val formErrorsState: MutableState<Map<IntakeField, String>>,
    private val previewResultState: MutableState<PreviewValueResponse?>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, List<@JvmWildcard Uri>>,
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val actionState: State<IntakeActionState>,
    private val cameraUriState: MutableState<Uri?>,
    private val enlargedImageState: MutableState<String?>,
    private val valuationState: State<AsyncData<ValuationEstimateResponse>>,
    private val valuationProgressState: State<Float?>,
    private val buyRatio: Double,
    private val modeState: MutableState<String>,
    private val detailsOffsetState: MutableIntState,
) {
    // Everything is driven by the hoisted state; no local state is created beyond the remembered
    // callbacks for the checklist and text fields.
    @Composable
            fun Content() {
                SectionTitle("选择游戏", "AI 只识别不报价，单价由物品行情表锁定")
                // While games are loading or failed to load, data is null and the selector gets an
                // empty list.
                val games = gamesState.value.data.orEmpty()
                // This is a snapshot taken at composition and used for the enabled flags; click
                // handlers re-read selectedGameIdState so they see the current value.
                val selectedGameId = selectedGameIdState.value
                GameSelector(games, selectedGameId) { game ->
                    val previousGameId = selectedGameIdState.value
                    selectedGameIdState.value = game.id
                    // Subtracting a key builds a new map, so assigning it back is a state write
                    // that triggers recomposition; mutating the old map in place would not.
                    formErrorsState.value = formErrorsState.value - IntakeField.GAME
                    // Re-selecting the same game only clears the error and keeps all entered data.
                    if (previousGameId != game.id) {
                        // The region is reset to the new game's first region type, or left blank
                        // when that game lists none.
                        regionState.value = game.regionTypes.firstOrNull().orEmpty()
                        // Assets and checked items are keyed by the old game's price-rule fields
                        // and checklist items. So they, the manual preview, the appraised value
                        // and the AI estimate are all dropped together.
                        assets.clear()
                        checkedScreenshots.clear()
                        previewResultState.value = null
                        appraisedValueState.value = ""
                        viewModel.resetValuation()
                    }
                }
                InlineError(formErrorsState.value[IntakeField.GAME])

                SectionTitle("账号截图", "相册或拍照上传，点击缩略图可放大")
                selectedGame?.screenshotChecklist.orEmpty().forEach { item ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A checklist item with no entry in the map counts as unchecked.
                        val checked = checkedScreenshots[item] == true
                        Checkbox(
                            checked = checked,
                            onCheckedChange = remember(item) {
                                { next: Boolean ->
                                checkedScreenshots[item] = next
                                formErrorsState.value = formErrorsState.value - IntakeField.CHECKLIST
                            }
                            }
                        )
                        Text(item, modifier = Modifier.weight(1f))
                    }
                }
                InlineError(formErrorsState.value[IntakeField.CHECKLIST])

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both upload buttons stay disabled while the upload counter is non-zero, so a
                    // second batch cannot start mid-upload.
                    OutlinedButton(
                        onClick = { galleryLauncher.launch("image/*") },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        enabled = actionState.value.uploading == 0
                    ) { Text("相册上传") }
                    OutlinedButton(
                        onClick = {
                            val permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                            if (permission == PackageManager.PERMISSION_GRANTED) {
                                val uri = createCameraUri(context)
                                // The target URI is kept in shared state because the camera
                                // launcher reports back with only a Boolean, not the URI.
                                cameraUriState.value = uri
                                cameraLauncher.launch(uri)
                            } else {
                                permissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        enabled = actionState.value.uploading == 0
                    ) { Text("拍照上传") }
                }
                UploadProgressIndicator(actionState.value.uploadProgress, actionState.value.error)
                // Removing a thumbnail only drops its path from the local list; it does not reset
                // an AI estimate already made from it.
                ScreenshotGrid(
                    uploadedPaths = uploadedPaths,
                    baseUrl = viewModel.baseUrl,
                    onEnlarge = { enlargedImageState.value = it },
                    onRemove = { uploadedPaths.remove(it) }
                )

                // While the estimate runs, the action button is replaced by a disabled busy
                // button. The Polite live region lets accessibility services announce the progress
                // change.
                if (valuationState.value.loading) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics { liveRegion = LiveRegionMode.Polite },
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Button(
                            onClick = {},
                            modifier = Modifier
                                .weight(0.42f)
                                .height(56.dp),
                            enabled = false,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                    color = MaterialTheme.colorScheme.onPrimary,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text("AI 正在识别")
                            }
                        }
                        // When progress is null, the button is the only weighted child and takes
                        // the whole row; otherwise the row splits 42/58 between the button and the
                        // bar.
                        valuationProgressState.value?.let { progress ->
                            ValuationProgressIndicator(
                                progress,
                                modifier = Modifier.weight(0.58f),
                            )
                        }
                    }
                    val statusMsg = valuationState.value.statusMessage
                    // The one status text that matches the busy button's own label (with an
                    // ellipsis) is skipped, so the same message is not shown twice.
                    if (statusMsg != null && statusMsg != "AI 正在识别…") {
                        Text(
                            text = statusMsg,
                            color = warning,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // Enabled only with a game selected, at least one uploaded path and no upload
                    // running. The handler still guards against a null game because it reads the
                    // live state rather than the composed snapshot.
                    Button(
                        onClick = {
                            val gameId = selectedGameIdState.value ?: return@Button
                            viewModel.estimateValue(
                                gameId = gameId,
                                screenshotUrls = uploadedPaths.map { absoluteMediaUrl(viewModel.baseUrl, it) },
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = selectedGameId != null && uploadedPaths.isNotEmpty() && actionState.value.uploading == 0
                    ) {
                        Text("AI 识别登录状态并估价")
                    }
                }
                // This hint replaces any explanation of why the estimate button is disabled when
                // nothing is uploaded yet.
                if (uploadedPaths.isEmpty()) {
                    Text(
                        "先上传至少一张截图，AI 识别后由服务器查表定价",
                        color = mutedText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                InlineError(valuationState.value.error)

                // The card is shown whenever an estimate exists, including next to an error from a
                // later run. onCopy here only posts the confirmation message.
                valuationState.value.data?.let { estimate ->
                    ValuationResultCard(
                        estimate,
                        selectedGame?.name.orEmpty(),
                        onCopy = { viewModel.postMessage("估价信息已复制") },
                    )
                }

                SectionTitle("资产字段手填", "人工兜底 · 继续使用数量与固定价格表")
                if (selectedGame == null) {
                    Text("选择游戏后显示资产字段", color = mutedText)
                }
                // One text field is shown per price rule, keyed by rule.field in assets; the list
                // is empty until a game is chosen.
                selectedGame?.priceRules.orEmpty().forEach { rule ->
                    OutlinedTextField(
                        value = assets[rule.field].orEmpty(),
                        onValueChange = remember(rule) {
                            {
                            // Every keystroke is filtered through sanitizeDecimalInput with an
                            // argument of 4, so assets only ever holds filtered text.
                            assets[rule.field] = sanitizeDecimalInput(it, 4)
                        }
                        },
                        label = { Text(priceRuleLabel(rule)) },
                        supportingText = { Text(priceRuleSupporting(rule)) },
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true
                    )
                }
                // Unparseable or blank quantities are sent as 0.0 (for example "" or "." become
                // 0.0, "12.5" becomes 12.5). The button is disabled while a preview is in flight.
                OutlinedButton(
                    onClick = {
                        selectedGameIdState.value?.let { gameId ->
                            viewModel.previewValue(
                                gameId,
                                assets.mapValues { it.value.toDoubleOrNull() ?: 0.0 }
                            ) { result ->
                                previewResultState.value = result
                                // A successful preview overwrites whatever appraised value the
                                // user typed, and it clears that field's error.
                                appraisedValueState.value = result.total.toInputNumber()
                                formErrorsState.value = formErrorsState.value - IntakeField.APPRAISED_VALUE
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = selectedGameId != null && !actionState.value.previewing
                ) { Text(if (actionState.value.previewing) "估价中" else "自动估价") }

                previewResultState.value?.let { ManualValuationResultCard(it, buyRatio) }

                val appraisedDisplayValue = appraisedValueState.value
                // The field's supporting line shows the validation error in place of the hint, and
                // isError follows the same map key.
                OutlinedTextField(
                    value = appraisedDisplayValue,
                    onValueChange = remember(appraisedValueState) {
                        {
                        // Typing clears the appraised-value error at once, before any new
                        // validation runs.
                        appraisedValueState.value = sanitizeDecimalInput(it)
                        formErrorsState.value = formErrorsState.value - IntakeField.APPRAISED_VALUE
                    }
                    },
                    label = { Text("评估值") },
                    prefix = { Text("RMB ") },
                    supportingText = {
                        Text(
                            formErrorsState.value[IntakeField.APPRAISED_VALUE]
                                ?: "估价后可手动修改，用于最终成交评估值"
                        )
                    },
                    isError = formErrorsState.value.containsKey(IntakeField.APPRAISED_VALUE),
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // A blank or unparseable appraised value is passed as null rather than zero.
                val marketValueForSummary = appraisedDisplayValue.toDoubleOrNull()
                // The manual preview's market total wins over the AI estimate's; if neither exists
                // the summary gets null.
                val valuationMarketTotal = previewResultState.value?.marketTotal
                    ?: valuationState.value.data?.marketTotal
                // The loan amount is shown only in "pawn" mode; in any other mode the summary gets
                // null for it.
                val valuationLoanAmount = loanAmount.takeIf { modeState.value == "pawn" }
                ValuationSummaryCard(
                    marketValue = marketValueForSummary,
                    marketEstimate = valuationMarketTotal,
                    loanAmount = valuationLoanAmount,
                    ratio = ratio,
                )

                // valuationReady is decided by the caller. openDetails receives the scope and the
                // expanded, step, scroll and offset states so it can open the next section and
                // move to it.
                if (valuationReady) {
                    Button(
                        onClick = { openDetails(scope, detailsExpandedState, currentStepState, scrollState, detailsOffsetState) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                    ) {
                        Text("下一步 · 交易信息")
                    }
                }
            }
}
