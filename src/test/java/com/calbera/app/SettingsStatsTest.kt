/*
 * Exercises the statistics and settings screens of the launched app, checking both what the screen
 * shows and what the server's state holds after a save. Tests sign in first, optionally seeding
 * accounts through the repository, then use openSettings to reach the settings tab. waitMessage
 * waits out each snackbar so the next action is not covered. click scrolls the target into view
 * before clicking.
 */
package com.calbera.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.ui.AppViewModel
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SettingsStatsTest : AppTestBase() {
    private fun openSettings() {
        compose.waitUntilText("到期提醒")
        compose.onNodeWithText("设置").performClick()
        compose.waitUntilText("默认费率")
    }

    /** Waits for a snackbar message, then for it to go so it covers nothing. */
    private fun waitMessage(text: String) {
        compose.waitUntilText(text)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun statsShowTheServersMonthlyFigures() {
        val repo = signIn()
        runBlocking {
            // Seeds one pawn and two buyouts on games 1 and 2, then sells the first buyout for
            // 500.
            val due = LocalDate.now().plusDays(30).toString()
            repo.createAccount(AccountCreateRequest(1, "p1", "x", "pawn", appraisedValue = 1000.0, dueDate = due)) // loan 600 out
            val sold = repo.createAccount(AccountCreateRequest(1, "b1", "x", "buyout", appraisedValue = 400.0, buyPrice = 300.0))
            repo.createAccount(AccountCreateRequest(2, "b2", "x", "buyout", appraisedValue = 300.0, buyPrice = 250.0))
            repo.sell(sold.id, 500.0, "微信")
        }
        launchApp()
        compose.waitUntilText("到期提醒")
        compose.onNodeWithText("统计").performClick()
        compose.waitUntilText("在押总额")
        // ¥-650.00 matches 500 taken in, less 600 lent and 300 + 250 paid for buyouts.
        listOf("¥600.00", "1 个", "¥-650.00").forEach { compose.waitUntilText(it) }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("本月摘要"))
        // Buys sum both buy prices, 300 + 250 = 550.
        compose.waitUntilText("买入 ¥550.00 · 卖出 ¥500.00 · 抵押 ¥0.00")
        compose.waitUntilText("放款 ¥600.00 · 保管费 ¥0.00")
    }

    @Test
    fun feeAndModelSavesChangeServerSettings() {
        signIn()
        launchApp()
        openSettings()
        compose.waitUntilText("10") // prefilled from the server's daily fee
        compose.onNodeWithText("日保管费").performTextReplacement("12")
        compose.onNodeWithText("宽限天数").performTextReplacement("3")
        click("保存默认费率")
        waitMessage("设置已保存")
        // The overdue daily fee, left untouched, keeps its value of 20 after the save.
        server.withState { assertEquals(12.0, settings.dailyFee, 0.0); assertEquals(3, settings.graceDays); assertEquals(20.0, settings.overdueDailyFee, 0.0) }

        compose.onNodeWithText("模型接口地址").performTextReplacement("http://llm.local/v1")
        compose.onNodeWithText("API Key").performTextReplacement("sk-test")
        // Clicking 识别模型 opens a list of models, from which stub-vision-pro is chosen.
        click("识别模型")
        compose.onNodeWithText("stub-vision-pro").performClick()
        click("保存模型配置")
        waitMessage("模型配置已保存")
        server.withState { assertEquals(Triple("http://llm.local/v1", "sk-test", "stub-vision-pro"), Triple(settings.valuationLlmBaseUrl, settings.valuationLlmApiKey, settings.valuationLlmModel)) }
        // Once configured, the provider balance loads; usage shows and refreshes.
        compose.waitUntilText("stub-vision 剩余 ¥87.50 CNY")
        compose.waitUntilText("今日 0 次 · 0 tokens")
        click("刷新")
        // A blank key keeps the stored one.
        compose.onNodeWithText("模型接口地址").performTextReplacement("http://llm2.local/v1")
        click("保存模型配置")
        // The test polls the server until the new address lands, since the save is not awaited.
        compose.waitUntil(10_000) { server.withState { settings.valuationLlmBaseUrl } == "http://llm2.local/v1" }
        assertEquals("sk-test", server.withState { settings.valuationLlmApiKey })
    }

    @Test
    fun pinChangeRefusesWrongOldPinThenChanges() {
        signIn(pin = "123456")
        launchApp()
        openSettings()
        // Fills the three PIN fields and confirms.
        fun changePin(old: String, new: String, confirmation: String) {
            click("修改管理 PIN")
            compose.onNodeWithText("原 PIN").performTextReplacement(old)
            compose.onNodeWithText("新 PIN").performTextReplacement(new)
            compose.onNodeWithText("确认新 PIN").performTextReplacement(confirmation)
            compose.onNodeWithText("确认修改").performClick()
        }
        changePin("123456", "654321", "654320")
        // A mismatched confirmation is refused.
        waitMessage("两次输入的新 PIN 不一致")
        changePin("000000", "654321", "654321")
        waitMessage("原 PIN 不正确")
        // The wrong old PIN left the stored one unchanged.
        assertEquals("123456", server.withState { users.first { it.username == "admin" }.pin })
        changePin("123456", "654321", "654321")
        compose.waitUntilText("PIN 修改成功")
        assertEquals("654321", server.withState { users.first { it.username == "admin" }.pin })
    }

    @Test
    fun serverChangeLogsOutToLoginWithNewAddress() {
        signIn()
        val scenario = launchApp()
        openSettings()
        compose.onNodeWithText("服务器地址").performScrollTo().performTextReplacement("127.0.0.1:9")
        click("保存服务器地址（切换连接）")
        compose.onNodeWithText("切换并退出").performClick()
        compose.waitUntilText("安全登录")
        compose.waitUntilText("http://127.0.0.1:9/")
        // The previous login's data goes with it.
        scenario.onActivity {
            val model = ViewModelProvider(it)[AppViewModel::class.java]
            // Both values are read from the same AppViewModel the activity uses, and neither keeps
            // data.
            assertEquals(listOf(null, null), listOf(model.reminders.value.data, model.settings.value.data))
        }
    }

    @Test
    fun logoutReturnsToLogin() {
        signIn()
        launchApp()
        openSettings()
        click("退出登录")
        compose.waitUntilText("安全登录")
        // The login screen comes back with the current server address filled in.
        compose.waitUntilText(baseUrl)
    }

    @Test
    fun checkForUpdateSaysUpToDate() {
        signIn()
        launchApp()
        openSettings()
        click("检查更新")
        // The server offers the same version the app reports, 1.2.0, so no update is offered.
        compose.waitUntilText("已是最新版本")
        compose.waitUntilText("最新版本 v1.2.0")
        compose.waitUntilText("当前版本 v1.2.0")
    }
}
