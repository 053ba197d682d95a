/*
 * Seeds accounts through repository helpers whose due dates are counted from today, launches the
 * app and checks the bottom bar tabs, home's three reminder groups, the account list's status
 * chips, search and game filter, and the error pane. Each list check waits for both the total
 * label and the expected cards. The error test swaps the server's today function to make every
 * load fail, then restores it and retries.
 */
package com.calbera.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.calbera.app.data.Account
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.data.CalberaRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The five tabs, home's due reminders, the account list's filters, and the error pane. */
@Config(qualifiers = "w900dp-h1600dp")
class AppShellTest : AppTestBase() {
    /**
     * The pawn started 30 days ago and falls due dueInDays from today; a negative value makes it
     * overdue, 0 makes it due today.
     */
    private fun CalberaRepository.pawn(login: String, dueInDays: Long, gameId: Int = 1): Account = runBlocking {
        val today = LocalDate.now()
        createAccount(AccountCreateRequest(gameId, login, "pw", "pawn", appraisedValue = 1000.0,
            pawnStartDate = today.minusDays(30).toString(), dueDate = today.plusDays(dueInDays).toString()))
    }

    /**
     * A buyout has no due date, so it never lands in a reminder group.
     */
    private fun CalberaRepository.buyout(login: String, gameId: Int): Account = runBlocking {
        createAccount(AccountCreateRequest(gameId, login, "pw", "buyout", appraisedValue = 500.0, buyPrice = 300.0))
    }

    /** A tab of the bottom bar or a status chip (both selectable, unlike card texts and titles). */
    private fun select(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * Waits up to 10 s until the total label and every named card show together, so a stale list
     * with the right count alone does not pass.
     */
    private fun seesCount(count: Int, vararg logins: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText("共 $count 条").fetchSemanticsNodes().isNotEmpty() &&
            logins.all { compose.onAllNodesWithText("账号 $it").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun seesDetail(account: Account) {
        compose.waitUntilText("查看账号密码")
        compose.waitUntilText(account.accountNo, substring = true)
    }

    @Test
    fun eachTabOpensItsScreen() {
        signIn()
        launchApp()
        compose.waitUntilText("到期提醒")
        // Each tab is paired with a text found on its screen, ending back on home.
        listOf("录入" to "相册上传", "账号" to "求购单", "统计" to "金库统计", "设置" to "保存默认费率", "首页" to "到期提醒")
            .forEach { (tab, text) -> select(tab); compose.waitUntilText(text) }
    }

    @Test
    fun homeShowsTheThreeReminderListsAndOpensAnAccount() {
        val repo = signIn()
        repo.pawn("today_user", 0)
        repo.pawn("soon_user", 1)
        val late = repo.pawn("late_user", -2)
        repo.pawn("far_user", 10)
        launchApp()
        // today_user (0 days) is due today, soon_user (1) is near, late_user (-2) is overdue,
        // far_user (10) falls in no group.
        listOf("今日到期 1", "临近到期 1", "已逾期 1").forEach { compose.waitUntilText(it) }
        // Exactly three nodes show 01, which the failure message names count cards.
        compose.onAllNodesWithText("01").fetchSemanticsNodes().size.let { check(it == 3) { "count cards: $it" } }
        compose.waitUntilText("today_user", substring = true)
        // Tapping a group header swaps the list shown under it.
        compose.onNodeWithText("临近到期 1").performClick()
        compose.waitUntilText("soon_user", substring = true)
        compose.onNodeWithText("已逾期 1").performClick()
        compose.waitUntilText("late_user", substring = true)
        check(compose.onAllNodesWithText("far_user", substring = true).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("late_user", substring = true).performClick()
        seesDetail(late)
    }

    @Test
    fun accountListNarrowsBySearchStatusAndGameAndOpensAnAccount() {
        val repo = signIn()
        repo.pawn("alpha", 0)
        repo.pawn("bravo", 1) // the last day within remind days (1)
        repo.pawn("charlie", 2)
        repo.pawn("delta", -1)
        val echo = repo.buyout("echo", 2)
        runBlocking {
            // Foxtrot is forfeited, golf redeemed and hotel sold, giving 8 accounts in all.
            repo.forfeit(repo.pawn("foxtrot", 5).id)
            repo.redeem(repo.pawn("golf", 5).id)
            repo.sell(repo.buyout("hotel", 2).id, 400.0, "微信")
        }
        launchApp()
        select("账号")
        seesCount(8)
        // The four pawns still held: alpha, bravo, charlie, delta.
        select("在押"); seesCount(4)
        // Only due in 0 and 1 days count as near; charlie at 2 is outside.
        select("临近到期"); seesCount(2, "alpha", "bravo")
        select("已逾期"); seesCount(1, "delta")
        // Stock for sale is the unsold buyout echo and the forfeited foxtrot.
        select("待售"); seesCount(2, "echo", "foxtrot")
        select("已卖出"); seesCount(1, "hotel")
        select("已赎回"); seesCount(1, "golf")
        select("全部"); seesCount(8)
        // Upper-case BRAVO still finds bravo, so search ignores case.
        compose.onNodeWithText("搜索账号信息").performTextReplacement("BRAVO")
        seesCount(1, "bravo")
        // Clearing the search restores all 8.
        compose.onNodeWithText("搜索账号信息").performTextReplacement("")
        seesCount(8)
        compose.onNodeWithText("游戏筛选").performClick()
        compose.onNodeWithText("王者荣耀").performClick()
        // Echo and hotel are the two accounts created with gameId 2, the ones this game filter
        // must keep.
        seesCount(2, "echo", "hotel")
        compose.onNodeWithText("账号 echo").performClick()
        seesDetail(echo)
    }

    @Test
    fun errorPaneShowsAServerFailureAndRetries() {
        signIn()
        // Every call that reads today now throws, so loading home fails and the pane shows the
        // exception's class name.
        server.today = { throw RuntimeException("down") }
        launchApp()
        compose.waitUntilText("服务器内部错误：RuntimeException")
        // With today restored, retry reloads home, which has no account due today.
        server.today = { LocalDate.now() }
        compose.onNodeWithText("重试").performClick()
        compose.waitUntilText("当前没有今日到期账号")
    }
}
