/*
 * Each test creates one account on the test server through the repository, launches the app and
 * taps from home to the account tab to that account's card to reach its detail screen. It then
 * works the detail actions (extend, redeem, forfeit, sell, record a ledger entry, view
 * credentials) through dialogs and checks both the on-screen text and the server's state. The
 * account id returned by openAccount ties the two sides together.
 */
package com.calbera.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.calbera.app.data.AccountCreateRequest
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// 320dp wide: wider windows make a Compose dialog holding a text field relayout forever under
// Robolectric (robolectric/robolectric#8460), and these dialogs hold text fields.
/** The account detail screen, opened from the account list after MainActivity starts, against the stand-in server. */
class AccountDetailTest : AppTestBase() {
    /**
     * Relative to today, so the account is three days from due whenever the test runs, and the
     * extension test can compute the expected new date from it.
     */
    private val due = LocalDate.now().plusDays(3)

    /** A pawn account valued 1000 (loan 600) due in three days, or a buyout bought at 500. */
    private fun openAccount(mode: String = "pawn"): Int {
        // signIn saves the session, so launchApp opens on home instead of the login screen, and
        // the account exists on the server before the app first loads.
        val repository = signIn()
        val id = runBlocking {
            // takeIf gives null for the other mode, so a pawn gets a due date and no buy price and
            // a buyout the reverse.
            repository.createAccount(
                AccountCreateRequest(
                    gameId = 1, loginUsername = "player1", loginPassword = "secret-pw", mode = mode,
                    appraisedValue = 1000.0, dueDate = due.toString().takeIf { mode == "pawn" },
                    buyPrice = 500.0.takeIf { mode == "buyout" },
                )
            ).id
        }
        launchApp()
        // Home must be shown before the tab can be tapped.
        compose.waitUntilText("到期提醒")
        // More than one node can carry this exact text, so the first match is tapped instead of
        // demanding a single node.
        compose.onAllNodesWithText("账号")[0].performClick()
        compose.waitUntilText("账号 player1")
        click("账号 player1")
        compose.waitUntilText("查看账号密码")
        // Returned so tests can look the account up in the server's state.
        return id
    }

    /** Clicks a node, scrolling it into view first where it sits in a scrolling column. */
    private fun click(text: String) =
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Reads the server's whole ledger inside withState and keeps only this account's entries.
     */
    private fun ledger(id: Int) = server.withState { ledger.filter { it.accountId == id } }

    @Test
    fun showsPawnDetailAndExtendsIt() {
        val id = openAccount()
        compose.waitUntilText("合计保管费")
        // The amount lent on this 1000-valued pawn, the same 600 the redeem test later expects
        // back.
        compose.waitUntilText("¥600.00")
        compose.waitUntilText("入典放款", substring = true)
        click("延期")
        compose.onNodeWithText("延期天数").performTextReplacement("7")
        click("确认")
        compose.waitUntilText("已延期 7 天")
        // ISO date string, e.g. due 2 days from a given date plus 7 gives 9 days from it; the same
        // string is expected on screen and as the server's dueDate.
        val newDue = due.plusDays(7).toString()
        compose.waitUntilText(newDue)
        // The extension count shown after one extension.
        compose.waitUntilText("1 次")
        server.withState { accounts[id]!! }.let {
            assertEquals(newDue, it.dueDate)
            assertEquals(1, it.extensionCount)
        }
    }

    @Test
    fun redeemAsksThenRedeems() {
        val id = openAccount()
        click("赎回")
        compose.waitUntilText("确认赎回")
        click("确认")
        compose.waitUntilText("账号已赎回，流水已自动生成")
        compose.waitUntilText("已赎回")
        compose.waitUntilText("赎回收回放款", substring = true)
        assertEquals("redeemed", server.withState { accounts[id]!!.status })
        // Redeeming records the loan of 600 coming back in.
        assertTrue(ledger(id).any { it.type == "redeem" && it.direction == "in" && it.amount == 600.0 })
        // A redeemed account no longer offers the extend button.
        assertTrue(compose.onAllNodesWithText("延期").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun forfeitAsksThenMovesToStockForSale() {
        val id = openAccount()
        click("绝当")
        compose.waitUntilText("确认绝当")
        click("确认")
        compose.waitUntilText("账号已绝当并转入待售库存")
        compose.waitUntilText("卖出")
        assertEquals("forfeited", server.withState { accounts[id]!!.status })
        // After forfeiting, redeem is no longer offered while sell appears.
        assertTrue(compose.onAllNodesWithText("赎回").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sellsStockAtPriceWithMethod() {
        // A buyout account is stock from the start, so selling needs no forfeit first.
        val id = openAccount("buyout")
        click("卖出")
        compose.onNodeWithText("卖出价格").performTextReplacement("888")
        // Chooses the payment method, which the server stores on the sell entry checked below.
        click("盼之")
        click("确认")
        compose.waitUntilText("卖出成功")
        compose.waitUntilText("已卖出")
        compose.waitUntilText("+¥888.00")
        server.withState { accounts[id]!! }.let {
            assertEquals("sold", it.status)
            assertEquals(888.0, it.sellPrice!!, 0.0)
        }
        assertTrue(ledger(id).any { it.type == "sell" && it.direction == "in" && it.amount == 888.0 && it.method == "盼之" })
    }

    @Test
    fun recordsLedgerEntry() {
        val id = openAccount()
        click("记流水")
        compose.onNodeWithText("金额").performTextReplacement("50")
        click("现金")
        compose.onNodeWithText("备注").performTextReplacement("首月保管费")
        click("确认")
        compose.waitUntilText("流水已记录")
        compose.waitUntilText("首月保管费", substring = true)
        // Relies on the new entry being appended after the one the account already had.
        val entry = ledger(id).last()
        // Type and direction are not chosen in the dialog, so fee and in are what it sends when
        // left alone.
        assertEquals(listOf("fee", "in", "现金", "首月保管费"), listOf(entry.type, entry.direction, entry.method, entry.note))
        assertEquals(50.0, entry.amount, 0.0)
    }

    @Test
    fun badDayCountOrAmountIsRefusedBeforeSending() {
        val id = openAccount()
        click("延期")
        // Confirm stays disabled while the day field is still empty.
        compose.onNodeWithText("确认").assertIsNotEnabled()
        compose.onNodeWithText("延期天数").performTextReplacement("0")
        compose.waitUntilText("请输入大于 0 的整数天数")
        compose.onNodeWithText("确认").assertIsNotEnabled()
        click("取消")
        click("记流水")
        compose.onNodeWithText("金额").performTextReplacement("-5")
        compose.waitUntilText("请输入大于 0 的金额")
        compose.onNodeWithText("确认").assertIsNotEnabled()
        assertEquals(0, server.withState { accounts[id]!!.extensionCount })
        // One entry means only the one written when the pawn was created (the loan shown earlier),
        // so the refused amount added nothing.
        assertEquals(1, ledger(id).size)
    }

    @Test
    fun credentialsShowOnlyAfterTheRightPin() {
        val id = openAccount()
        click("查看账号密码")
        // signIn set 123456 as the PIN, so this attempt must fail.
        compose.onNodeWithText("输入 6 位个人 PIN").performTextReplacement("000000")
        click("校验并查看")
        compose.waitUntilText("PIN 错误")
        compose.onNodeWithText("输入 6 位个人 PIN").performTextReplacement("123456")
        click("校验并查看")
        compose.waitUntilText("secret-pw")
        // Exactly one view is logged, for this account: the wrong PIN left no record.
        assertEquals(listOf(id), server.withState { credentialViews.map { it.accountId } })
    }
}
