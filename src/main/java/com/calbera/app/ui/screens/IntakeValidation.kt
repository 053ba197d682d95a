package com.calbera.app.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fields shown in step one (game, screenshots, valuation); an error on any of them sends the form back there. */
internal val STEP_ONE_FIELDS = setOf(IntakeField.GAME, IntakeField.CHECKLIST, IntakeField.APPRAISED_VALUE)

/** One message per failing field, in IntakeField order, so the first one is the one shown as a message. */
internal fun validateIntake(
    selectedGameId: Int?,
    region: String,
    regionRequired: Boolean,
    loginUsername: String,
    loginPassword: String,
    isEdit: Boolean,
    appraisedValue: String,
    mode: String,
    dueDate: String,
    buyPrice: String,
    checklistComplete: Boolean,
    dailyFee: String,
    overdueDailyFee: String,
    accountLoanRatio: String,
    accountRemindDays: String,
    accountGraceDays: String,
): Map<IntakeField, String> {
    val errors = linkedMapOf<IntakeField, String>()
    if (selectedGameId == null) errors[IntakeField.GAME] = "请选择游戏"
    if ((appraisedValue.toDoubleOrNull() ?: 0.0) <= 0.0) errors[IntakeField.APPRAISED_VALUE] = "请填写大于 0 的评估值"
    if (!checklistComplete) errors[IntakeField.CHECKLIST] = "请勾选全部截图清单项"
    if (regionRequired && region.isBlank()) errors[IntakeField.REGION] = "请选择区服类型"
    if (loginUsername.isBlank()) errors[IntakeField.USERNAME] = "请填写登录账号"
    if (!isEdit && loginPassword.isBlank()) errors[IntakeField.PASSWORD] = "请填写登录密码"
    if (mode == "pawn" && dueDate.isBlank()) errors[IntakeField.DUE_DATE] = "请选择到期日"
    if (mode == "buyout" && (buyPrice.toDoubleOrNull() ?: 0.0) <= 0.0) errors[IntakeField.BUY_PRICE] = "请填写大于 0 的买入价"
    // Blank fee fields fall back to the settings; a filled one must be well formed.
    val badFees = listOfNotNull(
        "日费".takeIf { dailyFee.isNotBlank() && (dailyFee.toDoubleOrNull() ?: -1.0) < 0 },
        "逾期日费".takeIf { overdueDailyFee.isNotBlank() && (overdueDailyFee.toDoubleOrNull() ?: -1.0) < 0 },
        "借款比例".takeIf { accountLoanRatio.isNotBlank() && accountLoanRatio.toDoubleOrNull().let { it == null || it <= 0 || it > 1 } },
        "提醒天数".takeIf { accountRemindDays.isNotBlank() && (accountRemindDays.toIntOrNull() ?: -1) < 0 },
        "宽限天数".takeIf { accountGraceDays.isNotBlank() && (accountGraceDays.toIntOrNull() ?: -1) < 0 },
    )
    if (badFees.isNotEmpty()) errors[IntakeField.FEES] = "费率设置格式不正确：" + badFees.joinToString("、")
    return errors
}

/** Keeps digits and the first dot, with at most [maxDecimals] digits after it. */
internal fun sanitizeDecimalInput(value: String, maxDecimals: Int = 2): String {
    val kept = value.filter { it.isDigit() || it == '.' }
    val dot = kept.indexOf('.')
    if (dot < 0) return kept
    return kept.substring(0, dot + 1) + kept.substring(dot + 1).replace(".", "").take(maxDecimals)
}

internal fun String.sanitizeDecimalInput(): String = sanitizeDecimalInput(this)

/** A number as a user would type it, never in exponent notation: 1200.0 gives "1200", 12.50 gives "12.5". */
internal fun Double.toInputNumber(): String = BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

internal fun String.blankToNull(): String? = takeIf { it.isNotBlank() }

/** A new file in the cache, exposed by the app's FileProvider, for the camera to write into. */
internal fun createCameraUri(context: Context): Uri {
    val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

internal suspend fun scrollToStepOne(scrollState: ScrollState) = scrollState.animateScrollTo(0)

/** Expands step two and scrolls to it: the step-one "next" button, and a save whose errors are all in step two. */
internal fun openDetails(
    scope: CoroutineScope,
    detailsExpanded: MutableState<Boolean>,
    currentStep: MutableIntState,
    scrollState: ScrollState,
    detailsOffset: MutableIntState,
) {
    detailsExpanded.value = true
    currentStep.intValue = 2
    scope.launch { scrollState.animateScrollTo(detailsOffset.intValue) }
}
