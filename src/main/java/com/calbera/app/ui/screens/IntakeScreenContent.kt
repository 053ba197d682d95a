/*
 * Renders the account intake form used for both creating and editing an account. The caller owns
 * every field's state and passes it in as mutable state, so this composable only reads and writes
 * it. Most input handlers store the new value and remove that field's entry from formErrors, so an
 * inline error clears as soon as the user edits the field. The save button runs validateIntake
 * over the current values and stores the resulting error map. On failure it sends the user to the
 * step that holds the failing fields; otherwise it builds a create or update request for the view
 * model, and the chosen mode decides whether due date or buy price is shown and sent.
 */
package com.calbera.app.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.data.AccountUpdateRequest
import com.calbera.app.data.Game
import com.calbera.app.data.SettingsResponse
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.AsyncData
import com.calbera.app.ui.IntakeActionState
import com.calbera.app.ui.components.SectionTitle
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.mutedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is needed for ExposedDropdownMenuBox, which is experimental in Material 3. The
 * function keeps no state of its own, and onSaved receives the id of the account the view model
 * reports as saved.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnimatedVisibilityScope.IntakeScreenContent(
    isEdit: Boolean,
    selectedGame: Game?,
    server: MutableState<String>,
    loginUsername: MutableState<String>,
    loginPassword: MutableState<String>,
    boundPhone: MutableState<String>,
    boundEmail: MutableState<String>,
    realNameStatus: MutableState<String>,
    feesExpanded: MutableState<Boolean>,
    dailyFee: MutableState<String>,
    overdueDailyFee: MutableState<String>,
    accountLoanRatio: MutableState<String>,
    accountRemindDays: MutableState<String>,
    accountGraceDays: MutableState<String>,
    buyPrice: MutableState<String>,
    method: MutableState<String>,
    counterpartyName: MutableState<String>,
    counterpartyWechat: MutableState<String>,
    counterpartyPhone: MutableState<String>,
    counterpartyXianyuId: MutableState<String>,
    pzLink: MutableState<String>,
    pzOrderNo: MutableState<String>,
    note: MutableState<String>,
    selectedGameId: MutableState<Int?>,
    region: MutableState<String>,
    appraisedValue: MutableState<String>,
    mode: MutableState<String>,
    dueDate: MutableState<String>,
    checklistComplete: Boolean,
    viewModel: AppViewModel,
    currentStep: MutableIntState,
    scope: CoroutineScope,
    scrollState: ScrollState,
    detailsExpanded: MutableState<Boolean>,
    editAccountId: Int?,
    onSaved: (Int) -> Unit,
    regionExpanded: MutableState<Boolean>,
    formErrors: MutableState<Map<IntakeField, String>>,
    settingsState: State<AsyncData<SettingsResponse>>,
    showDatePicker: MutableState<Boolean>,
    actionState: State<IntakeActionState>,
    assets: SnapshotStateMap<String, String>,
    uploadedPaths: SnapshotStateList<String>,
    detailsOffset: MutableIntState,
) {
    Column {
        HorizontalDivider(color = goldBorder)
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The outer divider and padded column only lay out the form; every field below is
            // written straight to the caller's state on each keystroke.
            SectionTitle("账号资料")
            Text("账号类型", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Mode can only be chosen while creating. The chip is disabled in edit mode, and
                // the click handler checks isEdit as well, so mode stays unchanged even if the
                // lambda runs. The strings "pawn" and "buyout" set here are compared further down
                // to pick which fields are shown and sent.
                FilterChip(
                    selected = mode.value == "pawn",
                    onClick = { if (!isEdit) mode.value = "pawn" },
                    label = { PawnChipLabel() },
                    enabled = !isEdit,
                )
                FilterChip(
                    selected = mode.value == "buyout",
                    onClick = { if (!isEdit) mode.value = "buyout" },
                    label = { BuyoutChipLabel() },
                    enabled = !isEdit,
                )
            }
            // This note appears only in edit mode and explains why both mode chips are disabled.
            if (isEdit) {
                Text(
                    "账号类型创建后不可修改",
                    style = MaterialTheme.typography.bodySmall,
                    color = mutedText
                )
            }

            // The region picker is drawn only once a game is selected, because RegionOptions is
            // given that game. On save, region counts as required only when the selected game
            // lists any regionTypes.
            if (selectedGame != null) {
                ExposedDropdownMenuBox(
                    expanded = regionExpanded.value,
                    onExpandedChange = {
                        regionExpanded.value = !regionExpanded.value
                    },
                ) {
                    RegionOptions(
                        region = region,
                        formErrors = formErrors,
                        regionExpanded = regionExpanded,
                        selectedGame = selectedGame
                    )
                }
            }
            // Server has no validation key, so this handler has no error entry to clear.
            TextFieldLine("服务器 / 大区", server.value) {
                server.value = it
            }
            TextFieldLine(
                label = "登录账号 *",
                value = loginUsername.value,
                error = formErrors.value[IntakeField.USERNAME]
            ) {
                loginUsername.value = it
                // Subtracting the key builds a new map, and assigning it to formErrors is what
                // makes readers recompose. Errors on other fields are left in place.
                formErrors.value = formErrors.value - IntakeField.USERNAME
            }
            // The password is masked, and its label and supporting text change with isEdit. Like
            // the username, any edit drops the PASSWORD error.
            OutlinedTextField(
                value = loginPassword.value,
                onValueChange = {
                    loginPassword.value = it
                    formErrors.value = formErrors.value - IntakeField.PASSWORD
                },
                modifier = Modifier.fillMaxWidth(),
                label = { PasswordLabel(isEdit = isEdit) },
                supportingText = { PasswordSupportingText(isEdit, formErrors) },
                isError = formErrors.value.containsKey(IntakeField.PASSWORD),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            TextFieldLine("绑定手机", boundPhone.value, KeyboardType.Phone) {
                boundPhone.value = it
            }
            TextFieldLine("绑定邮箱", boundEmail.value, KeyboardType.Email) {
                boundEmail.value = it
            }
            Text("实名状态", style = MaterialTheme.typography.labelLarge)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected entry from this list of three is stored in realNameStatus and sent
                // unchanged in both requests.
                val statuses = listOf("已实名", "未实名", "未知")
                items(statuses) { status ->
                    RealNameChip(status, realNameStatus)
                }
            }
            // All five fee inputs share the single FEES error key. Editing any one of them clears
            // the fee error, even if a different fee value caused it. Defaults come from
            // settingsState.value.data.
            AccountFeeSettings(
                feesExpanded = feesExpanded.value,
                onFeesExpandedChange = { feesExpanded.value = it },
                dailyFee = dailyFee.value,
                onDailyFeeChange = { value ->
                    dailyFee.value = value
                    formErrors.value = formErrors.value - IntakeField.FEES
                },
                overdueDailyFee = overdueDailyFee.value,
                onOverdueDailyFeeChange = { value ->
                    overdueDailyFee.value = value
                    formErrors.value = formErrors.value - IntakeField.FEES
                },
                accountLoanRatio = accountLoanRatio.value,
                onAccountLoanRatioChange = { value ->
                    accountLoanRatio.value = value
                    formErrors.value = formErrors.value - IntakeField.FEES
                },
                accountRemindDays = accountRemindDays.value,
                onAccountRemindDaysChange = { value ->
                    accountRemindDays.value = value
                    formErrors.value = formErrors.value - IntakeField.FEES
                },
                accountGraceDays = accountGraceDays.value,
                onAccountGraceDaysChange = { value ->
                    accountGraceDays.value = value
                    formErrors.value = formErrors.value - IntakeField.FEES
                },
                settings = settingsState.value.data,
                error = formErrors.value[IntakeField.FEES],
            )
            SectionTitle("交易与期限")
            // For pawn accounts the due date is read-only and onValueChange ignores input, so the
            // value changes only through the date picker that the trailing icon opens via
            // showDatePicker.
            if (mode.value == "pawn") {
                OutlinedTextField(
                    value = dueDate.value,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    label = { DueDateLabel() },
                    trailingIcon = { DatePickerIcon(showDatePicker) },
                    supportingText = { DueDateSupporting(formErrors) },
                    isError = formErrors.value.containsKey(IntakeField.DUE_DATE),
                )
            } else {
                // Buy price is shown only for buyout accounts.
                TextFieldLine(
                    label = "买入价 *",
                    value = buyPrice.value,
                    keyboardType = KeyboardType.Decimal,
                    error = formErrors.value[IntakeField.BUY_PRICE],
                    prefix = "¥",
                ) {
                    buyPrice.value = it.sanitizeDecimalInput()
                    formErrors.value = formErrors.value - IntakeField.BUY_PRICE
                }
            }
            Text("资金方式", style = MaterialTheme.typography.labelLarge)
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The chosen payment method is stored in method, which only the create request
                // sends.
                items(paymentMethods) { option ->
                    PaymentMethodChip(option, method)
                }
            }

            // The counterparty and channel fields have no validation. Each stores the raw text,
            // and blank values become null when the request is built.
            SectionTitle("对方信息与渠道")
            TextFieldLine("对方姓名", counterpartyName.value) {
                counterpartyName.value = it
            }
            TextFieldLine("对方微信", counterpartyWechat.value) {
                counterpartyWechat.value = it
            }
            TextFieldLine("对方手机", counterpartyPhone.value, KeyboardType.Phone) {
                counterpartyPhone.value = it
            }
            TextFieldLine("闲鱼 ID", counterpartyXianyuId.value) {
                counterpartyXianyuId.value = it
            }
            TextFieldLine("盼之链接", pzLink.value, KeyboardType.Uri) {
                pzLink.value = it
            }
            TextFieldLine("盼之订单号", pzOrderNo.value) {
                pzOrderNo.value = it
            }

            // The note is multi-line with room for at least three lines, and a blank note is sent
            // as null.
            OutlinedTextField(
                value = note.value,
                onValueChange = { note.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { NoteLabel() },
                minLines = 3
            )

            // Validation runs over the current values at click time. Its result replaces
            // formErrors entirely, so an error that no longer applies disappears even if its field
            // was never edited.
            Button(
                onClick = {
                    val errors = validateIntake(
                        selectedGameId = selectedGameId.value,
                        region = region.value,
                        regionRequired = selectedGame?.regionTypes.orEmpty().isNotEmpty(),
                        loginUsername = loginUsername.value,
                        loginPassword = loginPassword.value,
                        isEdit = isEdit,
                        appraisedValue = appraisedValue.value,
                        mode = mode.value,
                        dueDate = dueDate.value,
                        buyPrice = buyPrice.value,
                        checklistComplete = checklistComplete,
                        dailyFee = dailyFee.value,
                        overdueDailyFee = overdueDailyFee.value,
                        accountLoanRatio = accountLoanRatio.value,
                        accountRemindDays = accountRemindDays.value,
                        accountGraceDays = accountGraceDays.value,
                    )
                    formErrors.value = errors
                    if (errors.isNotEmpty()) {
                        // Only the first entry of the error map is posted as a message. All
                        // entries stay in formErrors for the inline field errors.
                        viewModel.postMessage(errors.values.first())
                        // Errors on step-one fields send the user back to the first step
                        if (errors.keys.any { it in STEP_ONE_FIELDS }) {
                            // Step-one errors take priority. If the map holds both a step-one
                            // field and a details field, the user is sent to step one and the
                            // details section is not opened. Scrolling runs in scope as a
                            // coroutine, separately from the click handler.
                            currentStep.intValue = 1
                            scope.launch { scrollToStepOne(scrollState) }
                            return@Button
                        }
                        // Reaching this call means every error belongs outside step one, so
                        // openDetails expands the details section and moves the view to it using
                        // detailsOffset.
                        openDetails(
                            scope,
                            detailsExpanded,
                            currentStep,
                            scrollState,
                            detailsOffset,
                        )
                        // Returning here means no request is sent while any validation error
                        // exists.
                        return@Button
                    }

                    val gameId = selectedGameId.value ?: return@Button
                    val assetsMap = assets.mapValues { it.value.toDoubleOrNull() ?: 0.0 }
                    val appraised = appraisedValue.value.toDouble()
                    val dueDateToSave = if (mode.value == "pawn") dueDate.value else null
                    val buyPriceToSave = buyPrice.value.toDoubleOrNull()
                    val buyoutToSave = if (mode.value == "buyout") buyPriceToSave else null

                    if (isEdit) {
                        // Before this point, a null game id silently ends the click. Asset values
                        // that do not parse become 0.0; for example, "12.5" and "" become 12.5 and
                        // 0.0. Due date is kept only in pawn mode and buy price only in buyout
                        // mode, so a price of 300 left over from switching to pawn is sent as
                        // null. In the update request a blank password becomes null, and mode and
                        // method are not sent. The !! on editAccountId throws if edit mode is
                        // entered without an id.
                        viewModel.updateAccount(
                            id = editAccountId!!,
                            body = AccountUpdateRequest(
                                gameId = gameId,
                                region = region.value.blankToNull(),
                                server = server.value.blankToNull(),
                                loginUsername = loginUsername.value.trim(),
                                loginPassword = loginPassword.value.blankToNull(),
                                boundPhone = boundPhone.value.blankToNull(),
                                boundEmail = boundEmail.value.blankToNull(),
                                realNameStatus = realNameStatus.value,
                                assetFields = assetsMap,
                                appraisedValue = appraised,
                                note = note.value.blankToNull(),
                                screenshots = uploadedPaths.toList(),
                                counterpartyName = counterpartyName.value.blankToNull(),
                                counterpartyWechat = counterpartyWechat.value.blankToNull(),
                                counterpartyPhone = counterpartyPhone.value.blankToNull(),
                                counterpartyXianyuId = counterpartyXianyuId.value.blankToNull(),
                                pzLink = pzLink.value.blankToNull(),
                                pzOrderNo = pzOrderNo.value.blankToNull(),
                                dueDate = dueDateToSave,
                                buyPrice = buyoutToSave,
                                dailyFee = dailyFee.value.toDoubleOrNull(),
                                overdueDailyFee = overdueDailyFee.value.toDoubleOrNull(),
                                loanRatio = accountLoanRatio.value.toDoubleOrNull(),
                                remindDays = accountRemindDays.value.toIntOrNull(),
                                graceDays = accountGraceDays.value.toIntOrNull(),
                            ),
                            onSaved = { onSaved(it.id) }
                        )
                    } else {
                        // The create request sends the password exactly as typed, while the
                        // username is trimmed. It also includes mode and method. Fee fields parse
                        // leniently: "" or "abc" becomes null, and remind and grace days use
                        // toIntOrNull, so "7" becomes 7 and "7.5" becomes null. Screenshots are
                        // copied with toList, so the paths sent are the ones present at click
                        // time.
                        viewModel.saveAccount(
                            body = AccountCreateRequest(
                                gameId = gameId,
                                loginUsername = loginUsername.value.trim(),
                                loginPassword = loginPassword.value,
                                mode = mode.value,
                                region = region.value.blankToNull(),
                                server = server.value.blankToNull(),
                                boundPhone = boundPhone.value.blankToNull(),
                                boundEmail = boundEmail.value.blankToNull(),
                                realNameStatus = realNameStatus.value,
                                assetFields = assetsMap,
                                appraisedValue = appraised,
                                note = note.value.blankToNull(),
                                screenshots = uploadedPaths.toList(),
                                counterpartyName = counterpartyName.value.blankToNull(),
                                counterpartyWechat = counterpartyWechat.value.blankToNull(),
                                counterpartyPhone = counterpartyPhone.value.blankToNull(),
                                counterpartyXianyuId = counterpartyXianyuId.value.blankToNull(),
                                pzLink = pzLink.value.blankToNull(),
                                pzOrderNo = pzOrderNo.value.blankToNull(),
                                dueDate = dueDateToSave,
                                buyPrice = buyoutToSave,
                                method = method.value,
                                dailyFee = dailyFee.value.toDoubleOrNull(),
                                overdueDailyFee = overdueDailyFee.value.toDoubleOrNull(),
                                loanRatio = accountLoanRatio.value.toDoubleOrNull(),
                                remindDays = accountRemindDays.value.toIntOrNull(),
                                graceDays = accountGraceDays.value.toIntOrNull(),
                            ),
                            onSaved = { onSaved(it.id) }
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !actionState.value.saving && actionState.value.uploading == 0,
            ) {
                // The button is enabled only while no save is running and the uploading count is
                // zero, which blocks a second request during a save and any save while uploads are
                // counted. SaveButtonContent reads the same actionState to draw the label.
                SaveButtonContent(isEdit, actionState)
            }
        }
    }
}
