/*
 * Runs the intake form for a new account or for editing one. It collects the view model's game,
 * settings, action and valuation flows, and keeps every form value in saved state holders declared
 * here. For an edit it first loads the account and copies it into those holders once. Until that
 * copy is done it shows only a loading or error pane. It then draws step one through
 * IntakeFormContent and step two through IntakeScreenContent, handing both the same holders, so a
 * value set in one step is the value the other reads. Both steps sit in one scrolling column, and
 * its shared ScrollState and the measured step-two offset let the code jump between them. A date
 * picker and a full-size screenshot view are drawn as dialogs over it.
 */
package com.calbera.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.calbera.app.data.PreviewValueResponse
import com.calbera.app.data.SettingsResponse
import com.calbera.app.data.absoluteMediaUrl
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.components.ErrorPane
import com.calbera.app.ui.components.LoadingPane
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first

/**
 * Each call takes its own saved slot, matched by its position in the composition, so the text
 * survives rotation and process recreation. The initial value is used only when nothing was saved.
 */
@Composable
private fun savedText(initial: String = ""): MutableState<String> = rememberSaveable { mutableStateOf(initial) }

/** Keeps a snapshot map through a recreation, as savedText keeps the text fields. */
private fun <V> stateMapSaver() = Saver<SnapshotStateMap<String, V>, HashMap<String, V>>({ HashMap(it) }, { it.toList().toMutableStateMap() })

/**
 * Intake of a new account (editAccountId null) or editing one. Step one (game, screenshots,
 * valuation) is always shown; step two (account, trade, counterparty) slides in below it once
 * opened, and both scroll together so the steps can scroll to each other.
 */
@Composable
fun IntakeScreen(viewModel: AppViewModel, editAccountId: Int?, onSaved: (Int) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // These stay as State holders rather than unwrapped values, because several are handed down
    // whole to the step composables.
    val gamesState = viewModel.games.collectAsState()
    val settingsState = viewModel.settings.collectAsState()
    val actionState = viewModel.intakeActions.collectAsState()
    val valuationState = viewModel.valuation.collectAsState()
    val valuationProgressState = viewModel.valuationProgress.collectAsState()

    // Null until a game is picked. validateIntake reports the GAME error on exactly that null, and
    // selectedGame below resolves to null with it.
    val selectedGameId = rememberSaveable { mutableStateOf<Int?>(null) }
    val region = savedText()
    val appraisedValue = savedText()
    // validateIntake requires a due date when mode is "pawn" and a buy price above zero when it is
    // "buyout", so a new intake starts out needing the due date.
    val mode = savedText("pawn")
    val dueDate = savedText()
    val buyPrice = savedText()
    val server = savedText()
    val loginUsername = savedText()
    val loginPassword = savedText()
    val boundPhone = savedText()
    val boundEmail = savedText()
    // Preset values that stay unless the edit prefill replaces them. realNameStatus keeps this
    // preset when the account's own value is null.
    val realNameStatus = savedText("未知")
    val method = savedText("微信")
    val dailyFee = savedText()
    val overdueDailyFee = savedText()
    val accountLoanRatio = savedText()
    val accountRemindDays = savedText()
    val accountGraceDays = savedText()
    val counterpartyName = savedText()
    val counterpartyWechat = savedText()
    val counterpartyPhone = savedText()
    val counterpartyXianyuId = savedText()
    val pzLink = savedText()
    val pzOrderNo = savedText()
    val note = savedText()
    // listSaver stores the snapshot list as a plain list and rebuilds a fresh SnapshotStateList
    // from it on restore, so uploaded screenshot paths outlive recreation.
    val uploadedPaths = rememberSaveable(saver = listSaver({ it.toList() }, { it.toMutableStateList() })) { mutableStateListOf<String>() }
    // Asset quantities as text, keyed by asset field name and filled from the account's
    // assetFields on edit.
    val assets = rememberSaveable(saver = stateMapSaver()) { mutableStateMapOf<String, String>() }
    // Checklist ticks keyed by checklist item. An item with no entry counts as unticked in
    // checklistComplete below.
    val checkedScreenshots = rememberSaveable(saver = stateMapSaver()) { mutableStateMapOf<String, Boolean>() }
    // Plain remember, so errors are not saved and the map starts empty after a recreation.
    val formErrors = remember { mutableStateOf(emptyMap<IntakeField, String>()) }
    val previewResult = remember { mutableStateOf<PreviewValueResponse?>(null) }
    // An edit opens with step two already expanded and the step label on 2. A new intake starts
    // collapsed on step 1.
    val detailsExpanded = rememberSaveable { mutableStateOf(editAccountId != null) }
    val currentStep = rememberSaveable { mutableIntStateOf(if (editAccountId != null) 2 else 1) }
    // Y position of the step-two block inside the scrolling content. onGloballyPositioned writes
    // it on each layout, and openDetails reads it as its scroll target. It stays 0 until that
    // block has been placed.
    val detailsOffset = remember { mutableIntStateOf(0) }
    val feesExpanded = rememberSaveable { mutableStateOf(false) }
    val regionExpanded = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    val enlargedImage = remember { mutableStateOf<String?>(null) }
    // The file URI handed to the camera. It is saved so it is still known when the TakePicture
    // result comes back after the activity was recreated.
    val cameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // True from the start for a new intake, so the gate below is skipped. For an edit it flips
    // once the prefill finishes. Because it is saved, a recreation does not prefill again; a
    // second run would append the account's screenshots to uploadedPaths a second time.
    val prefilled = rememberSaveable { mutableStateOf(editAccountId == null) }
    // Bumped by the error pane's retry. As a key of the prefill effect, each bump restarts that
    // effect.
    val loadKey = remember { mutableIntStateOf(0) }

    // Each picked or captured URI is uploaded on its own, and the stored path is appended only in
    // the success callback.
    val upload = { uri: Uri -> viewModel.uploadImage(uri) { uploadedPaths.add(it.path) } }
    // A cancelled picker returns an empty list, so nothing is uploaded.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        uris.forEach(upload)
    }
    // saved is false when the user backs out of the camera, so the photo is uploaded only when the
    // file was written.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved) cameraUri.value?.let(upload)
    }
    // A grant only enables the next tap on the camera button; a refusal is explained.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) viewModel.postMessage("未授予相机权限，无法拍照")
    }

    // Keyed on Unit, so the games list and default settings are requested once each time the
    // screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.loadGames()
        viewModel.loadSettings()
    }
    // Edit starts from the account as the server returns it, filled in once.
    LaunchedEffect(editAccountId, loadKey.intValue) {
        // There is nothing to load for a new intake, and nothing to redo once the fields already
        // hold the account.
        if (editAccountId == null || prefilled.value) return@LaunchedEffect
        viewModel.loadDetail(editAccountId)
        // Suspends until the detail flow reports a finished load. With no account in it, the
        // effect returns without setting prefilled, so the gate keeps showing the loading or error
        // pane.
        val account = viewModel.detail.first { !it.loading }.data?.account ?: return@LaunchedEffect
        selectedGameId.value = account.gameId
        region.value = account.region.orEmpty()
        server.value = account.server.orEmpty()
        loginUsername.value = account.loginUsername
        boundPhone.value = account.boundPhone.orEmpty()
        boundEmail.value = account.boundEmail.orEmpty()
        realNameStatus.value = account.realNameStatus ?: realNameStatus.value
        // A null quantity becomes an empty field, and a quantity of 3.0 becomes "3".
        account.assetFields.forEach { (field, qty) -> assets[field] = qty?.toInputNumber().orEmpty() }
        appraisedValue.value = account.appraisedValue.toInputNumber()
        note.value = account.note.orEmpty()
        // Appends rather than replaces, which is why the prefilled flag must keep this from
        // running twice.
        uploadedPaths.addAll(account.screenshots)
        counterpartyName.value = account.counterpartyName.orEmpty()
        counterpartyWechat.value = account.counterpartyWechat.orEmpty()
        counterpartyPhone.value = account.counterpartyPhone.orEmpty()
        counterpartyXianyuId.value = account.counterpartyXianyuId.orEmpty()
        pzLink.value = account.pzLink.orEmpty()
        pzOrderNo.value = account.pzOrderNo.orEmpty()
        mode.value = account.mode
        // Keeps the first ten characters, the yyyy-MM-dd length that the date picker below also
        // writes.
        dueDate.value = account.dueDate.orEmpty().take(10)
        buyPrice.value = account.buyPrice?.toInputNumber().orEmpty()
        dailyFee.value = account.dailyFee?.toInputNumber().orEmpty()
        overdueDailyFee.value = account.overdueDailyFee?.toInputNumber().orEmpty()
        accountLoanRatio.value = account.loanRatio?.toInputNumber().orEmpty()
        accountRemindDays.value = account.remindDays?.toString().orEmpty()
        accountGraceDays.value = account.graceDays?.toString().orEmpty()
        // The checklist was complete when the account was saved; it is not stored, so it starts ticked.
        viewModel.games.first { !it.loading }.data?.firstOrNull { it.id == account.gameId }?.screenshotChecklist?.forEach { checkedScreenshots[it] = true }
        // Set last, so the form appears only after every field holds the account's values.
        prefilled.value = true
    }
    // Until the prefill is done, the whole screen is a loading pane, or an error pane once the
    // detail load has failed and stopped loading. The early return skips the form entirely.
    if (!prefilled.value) {
        val detail = viewModel.detail.collectAsState().value
        val error = detail.error
        if (error != null && !detail.loading) ErrorPane(error) { loadKey.intValue++ } else LoadingPane("正在读取账号…")
        return
    }

    val games = gamesState.value.data.orEmpty()
    val selectedGame = games.firstOrNull { it.id == selectedGameId.value }
    val defaults = settingsState.value.data ?: SettingsResponse()
    // An account-level ratio overrides the default, and blank or unparseable text falls back to
    // the settings value. With 1000 appraised and a ratio of 0.6, loanAmount below is 600.0; with
    // no appraised value it is 0.0.
    val ratio = accountLoanRatio.value.toDoubleOrNull() ?: defaults.loanRatio
    val appraised = appraisedValue.value.toDoubleOrNull()
    // all is true on an empty list. So with no game selected, or a game without a checklist, this
    // is true, and validation relies on the GAME check instead.
    val checklistComplete = selectedGame?.screenshotChecklist.orEmpty().all { checkedScreenshots[it] == true }
    // Step one receives the same holders as step two below, among them selectedGameId, region,
    // appraisedValue and mode, so both steps read and write one copy of each value.
    val form = IntakeFormContent(
        selectedGameIdState = selectedGameId,
        regionState = region,
        appraisedValueState = appraisedValue,
        viewModel = viewModel,
        selectedGame = selectedGame,
        uploadedPaths = uploadedPaths,
        loanAmount = (appraised ?: 0.0) * ratio,
        ratio = ratio,
        valuationReady = (appraised ?: 0.0) > 0,
        detailsExpandedState = detailsExpanded,
        currentStepState = currentStep,
        scope = scope,
        scrollState = scrollState,
        gamesState = gamesState,
        assets = assets,
        checkedScreenshots = checkedScreenshots,
        formErrorsState = formErrors,
        previewResultState = previewResult,
        galleryLauncher = galleryLauncher,
        context = context,
        cameraLauncher = cameraLauncher,
        permissionLauncher = permissionLauncher,
        actionState = actionState,
        cameraUriState = cameraUri,
        enlargedImageState = enlargedImage,
        valuationState = valuationState,
        valuationProgressState = valuationProgressState,
        buyRatio = defaults.buyRatio,
        modeState = mode,
        detailsOffsetState = detailsOffset,
    )

    // One scroll container holds both steps, so scrollState offsets, including detailsOffset, are
    // measured in the same coordinates.
    Column(Modifier.fillMaxSize().verticalScroll(scrollState)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (editAccountId != null) "编辑账号" else "录入账号", style = MaterialTheme.typography.titleLarge, color = goldPrimary)
            Text(
                if (currentStep.intValue == 1) "第 1 步 · 游戏、截图与估价" else "第 2 步 · 交易信息",
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
            )
            // A failed games load is shown inline above the form, which is still drawn with
            // whatever games list is held.
            gamesState.value.error?.let { InlineError(it) }
            form.Content()
        }
        AnimatedVisibility(
            visible = detailsExpanded.value,
            modifier = Modifier.onGloballyPositioned { detailsOffset.intValue = it.positionInParent().y.toInt() },
        ) {
            IntakeScreenContent(
                isEdit = editAccountId != null,
                selectedGame = selectedGame,
                server = server,
                loginUsername = loginUsername,
                loginPassword = loginPassword,
                boundPhone = boundPhone,
                boundEmail = boundEmail,
                realNameStatus = realNameStatus,
                feesExpanded = feesExpanded,
                dailyFee = dailyFee,
                overdueDailyFee = overdueDailyFee,
                accountLoanRatio = accountLoanRatio,
                accountRemindDays = accountRemindDays,
                accountGraceDays = accountGraceDays,
                buyPrice = buyPrice,
                method = method,
                counterpartyName = counterpartyName,
                counterpartyWechat = counterpartyWechat,
                counterpartyPhone = counterpartyPhone,
                counterpartyXianyuId = counterpartyXianyuId,
                pzLink = pzLink,
                pzOrderNo = pzOrderNo,
                note = note,
                selectedGameId = selectedGameId,
                region = region,
                appraisedValue = appraisedValue,
                mode = mode,
                dueDate = dueDate,
                checklistComplete = checklistComplete,
                viewModel = viewModel,
                currentStep = currentStep,
                scope = scope,
                scrollState = scrollState,
                detailsExpanded = detailsExpanded,
                editAccountId = editAccountId,
                onSaved = onSaved,
                regionExpanded = regionExpanded,
                formErrors = formErrors,
                settingsState = settingsState,
                showDatePicker = showDatePicker,
                actionState = actionState,
                assets = assets,
                uploadedPaths = uploadedPaths,
                detailsOffset = detailsOffset,
            )
        }
    }

    if (showDatePicker.value) {
        // Created inside the if, so each opening starts fresh on today's date rather than on the
        // current due date.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let {
                        // The picker's selected millis are midnight UTC of the chosen day, so
                        // converting in UTC yields that day. Converting in a zone behind UTC would
                        // turn it into the previous date.
                        dueDate.value = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()
                        // Picking a date removes only the due-date error and leaves any other
                        // errors shown.
                        formErrors.value = formErrors.value - IntakeField.DUE_DATE
                    }
                    showDatePicker.value = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker.value = false }) { Text("取消") } },
        ) { DatePicker(pickerState) }
    }

    // The dialog shows while a path is held, and dismissing it or tapping the image clears the
    // path. The stored path is turned into a full URL against the view model's base URL.
    enlargedImage.value?.let { path ->
        Dialog(onDismissRequest = { enlargedImage.value = null }) {
            AsyncImage(
                model = absoluteMediaUrl(viewModel.baseUrl, path),
                contentDescription = "截图大图，点击关闭",
                modifier = Modifier.fillMaxWidth().clickable { enlargedImage.value = null },
                contentScale = ContentScale.Fit,
            )
        }
    }
}
