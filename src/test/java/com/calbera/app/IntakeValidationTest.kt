/*
 * Unit-checks validateIntake, which takes the raw form strings and returns a map from each failing
 * IntakeField to its message. check fills every argument with a passing value, so each test names
 * only the fields it breaks. The map's key order is checked too: the step-one fields in
 * STEP_ONE_FIELDS come first.
 */
package com.calbera.app

import com.calbera.app.ui.screens.IntakeField
import com.calbera.app.ui.screens.STEP_ONE_FIELDS
import com.calbera.app.ui.screens.validateIntake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IntakeValidationTest {
    private fun check(
        gameId: Int? = 1, region: String = "官服", regionRequired: Boolean = true, username: String = "u",
        password: String = "p", isEdit: Boolean = false, appraised: String = "100", mode: String = "pawn",
        dueDate: String = "2030-01-01", buyPrice: String = "", checklist: Boolean = true, dailyFee: String = "",
        overdueFee: String = "", ratio: String = "", remindDays: String = "", graceDays: String = "",
    ) = validateIntake(gameId, region, regionRequired, username, password, isEdit, appraised, mode, dueDate, buyPrice,
        checklist, dailyFee, overdueFee, ratio, remindDays, graceDays)

    @Test
    fun completePawnFormPassesAndBlankCreateFormFailsEveryRequiredFieldInOrder() {
        assertTrue(check().isEmpty())
        // Whitespace-only region and username count as blank.
        val errors = check(gameId = null, region = " ", username = " ", password = "", appraised = "", dueDate = "", checklist = false)
        assertEquals(
            listOf(IntakeField.GAME, IntakeField.APPRAISED_VALUE, IntakeField.CHECKLIST, IntakeField.REGION,
                IntakeField.USERNAME, IntakeField.PASSWORD, IntakeField.DUE_DATE),
            errors.keys.toList(),
        )
        // The first message belongs to the game, the first field in the order.
        assertEquals("请选择游戏", errors.values.first())
        assertEquals(setOf(IntakeField.GAME, IntakeField.CHECKLIST, IntakeField.APPRAISED_VALUE), STEP_ONE_FIELDS)
    }

    @Test
    fun fieldsRequiredOnlyInTheirCase() {
        // Edit keeps the stored password; a game without regions needs none.
        assertTrue(check(isEdit = true, password = "").isEmpty())
        assertTrue(check(region = "", regionRequired = false).isEmpty())
        // Buyout needs a positive buy price instead of a due date.
        assertEquals(setOf(IntakeField.BUY_PRICE), check(mode = "buyout", dueDate = "", buyPrice = "0").keys)
        assertTrue(check(mode = "buyout", dueDate = "", buyPrice = "800").isEmpty())
        // An appraised value of 0 fails, and so does one that does not parse as a number, such as
        // ".".
        assertEquals(setOf(IntakeField.APPRAISED_VALUE), check(appraised = "0").keys)
        assertEquals(setOf(IntakeField.APPRAISED_VALUE), check(appraised = ".").keys)
    }

    @Test
    fun feeFieldsMayBeBlankButMustBeWellFormed() {
        // Blank fee fields pass, and zero is allowed for the overdue fee and remind days.
        assertTrue(check(dailyFee = "8.5", overdueFee = "0", ratio = "1", remindDays = "0", graceDays = "3").isEmpty())
        // All fee failures fold into one FEES entry whose message lists the bad fields. A negative
        // daily fee, a ratio above 1 and a fractional grace count name 日费, 借款比例 and 宽限天数 in that
        // order.
        assertEquals(
            mapOf(IntakeField.FEES to "费率设置格式不正确：日费、借款比例、宽限天数"),
            check(dailyFee = "-1", ratio = "1.2", graceDays = "1.5"),
        )
        // A ratio of 0 fails while 1 passes, so the ratio must be above 0 and at most 1.
        assertEquals(setOf(IntakeField.FEES), check(ratio = "0").keys)
        // An unparseable overdue fee and negative remind days both fail, and like every fee error
        // they share the FEES key.
        assertEquals(setOf(IntakeField.FEES), check(overdueFee = "abc", remindDays = "-2").keys)
    }
}
