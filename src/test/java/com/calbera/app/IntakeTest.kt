/*
 * Drives MainActivity's account intake and edit screens under Robolectric against the test server,
 * then reads the server's state to check what was stored. start signs in, runs an optional seeding
 * step on the returned repository and launches the activity. openIntake builds on start to reach
 * the form with a game picked. Gallery and camera answers go through answer, which needs scenario
 * to be set by start first. Form input goes through click and type, which scroll before acting.
 * Each test ends by asserting on server.withState or on text the list screen shows.
 */
package com.calbera.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.calbera.app.data.AccountCreateRequest
import com.calbera.app.data.CalberaRepository
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Intake and edit from MainActivity against the stand-in server. The gallery and camera answers are
 * fed through Robolectric's recorded startActivityForResult (ShadowActivity.receiveResult), so the
 * app's own launchers and callbacks run; the picked image is a cache file behind the app's FileProvider.
 */
class IntakeTest : AppTestBase() {
    /**
     * Set by start; answer and backToAccountList use it, so they must run after start or
     * openIntake.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Content description of each uploaded screenshot tile; counting nodes with it counts the
     * tiles in the grid.
     */
    private val shot = "已上传账号截图，点击放大"

    /**
     * Scrolls first so fields below the fold can be clicked; the text must match exactly one node
     * or onNodeWithText fails.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Finds the editable node whose text includes the label and replaces its whole content, so an
     * empty value clears the field.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    /**
     * prep gets the repository from signIn before the launch, so data it creates is on the server
     * when the first screen loads.
     */
    private fun start(prep: (CalberaRepository) -> Unit = {}) {
        prep(signIn())
        scenario = launchApp()
        compose.waitUntilText("首页")
    }

    private fun openIntake() {
        start()
        // The first node with this text is taken, since the label can appear more than once.
        compose.onAllNodesWithText("录入")[0].performClick()
        compose.waitUntilText("原神")
        click("原神")
    }

    /** Answers the activity the app started for a result, as the picker or camera would. */
    private fun answer(data: (Intent) -> Intent?) = scenario.onActivity {
        val shadow = shadowOf(it)
        // nextStartedActivityForResult takes the recorded launch off Robolectric's queue, and
        // receiveResult hands RESULT_OK back to the launcher that started it. data sees the
        // started intent, so the camera case can read its output URI, and it may return null.
        val started = shadow.nextStartedActivityForResult
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data(started.intent))
    }

    private fun pickFromGallery() {
        // Four bytes make this upload recognisable by size on the server; the URI goes through the
        // app's FileProvider authority so the app can open it.
        val file = File(context.cacheDir, "shot.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        click("相册上传")
        answer { Intent().setData(uri) }
    }

    private fun fillStepOne(appraised: String) {
        // The toggleable nodes are re-queried on each pass and the first three are ticked;
        // together with the appraised value, this lets the form move on to step two.
        repeat(3) { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        type("评估值", appraised)
        click("下一步 · 交易信息")
    }

    private fun backToAccountList(text: String) {
        // Back from the form returns to the home screen; the first node with that text is then
        // clicked to open the account list.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntilText("首页")
        compose.onAllNodesWithText("账号")[0].performClick()
        compose.waitUntilText(text)
    }

    @Test
    fun screenshotsUploadFromGalleryAndCameraWithProgressIntoTheGrid() {
        openIntake()
        // Holding the stand-in's lock keeps the upload's answer back, so the progress stays on screen.
        server.withState {
            pickFromGallery()
            compose.waitUntilText("上传中", substring = true)
        }
        // Once the lock is released, the upload answers and exactly one tile shows.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(shot).fetchSemanticsNodes().size == 1 }
        // The server holds one upload, the four-byte gallery file.
        assertEquals(listOf(4), server.withState { uploads.values.map { it.bytes.size } })

        // Granting the permission first lets the click lead to the camera launch that answer
        // expects.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        click("拍照上传")
        answer { intent ->
            @Suppress("DEPRECATION") val target = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            File(context.cacheDir, target.lastPathSegment!!).writeBytes(ByteArray(7))
            null
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(shot).fetchSemanticsNodes().size == 2 }
        // Both uploads now sit on the server, told apart by their sizes of 4 and 7 bytes.
        assertEquals(setOf(4, 7), server.withState { uploads.values.map { it.bytes.size }.toSet() })
    }

    @Test
    fun recognitionReturnsAValuation() {
        // The model settings are filled on the server before launch so the recognition request has
        // a model to call.
        server.withState { settings = settings.copy(valuationLlmBaseUrl = "http://llm.test", valuationLlmApiKey = "k", valuationLlmModel = "stub-vision-mini") }
        openIntake()
        pickFromGallery()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(shot).fetchSemanticsNodes().isNotEmpty() }
        click("AI 识别登录状态并估价")
        compose.waitUntilText("AI 识别结果")
        compose.onNodeWithText("雷电将军").assertExists()
        compose.waitUntilText("¥260.00")
        // The server records one usage entry for the single recognition call.
        assertEquals(1, server.withState { usage.size })
    }

    @Test
    fun manualValuationFillsTheAppraisedValue() {
        openIntake()
        type("五星角色（上限 60）", "2")
        type("原石", "1000")
        click("自动估价")
        compose.waitUntilText("规则表估价")
        // 2 × 120 + 1000 × 0.01
        compose.onNode(hasSetTextAction() and hasText("评估值")).assert(hasText("250"))
    }

    @Test
    fun pawnAccountIsSavedAndListed() {
        openIntake()
        fillStepOne("1000")
        type("登录账号 *", "pawn-user")
        type("登录密码 *", "secret")
        // Opening the date picker and confirming without choosing keeps its initial date, which
        // the assertion below expects to be today.
        compose.onNodeWithContentDescription("选择到期日").performScrollTo().performClick()
        compose.onNodeWithText("确定").performClick()
        click("保存入库")
        compose.waitUntilText("入典成功")
        val saved = server.withState { accounts.values.single() }
        // 官服 is never typed here, so the region saved is the one the form starts with.
        assertEquals(listOf("pawn", "官服", "secret", LocalDate.now().toString()), listOf(saved.mode, saved.region, saved.loginPassword, saved.dueDate))
        assertEquals(1000.0, saved.appraisedValue, 0.0)
        // The list shows the appraised value with a thousands separator and two decimals.
        backToAccountList("账号 pawn-user")
        compose.onNodeWithText("估值 ¥1,000.00").assertExists()
    }

    @Test
    fun buyoutAccountIsSavedAndListed() {
        openIntake()
        fillStepOne("900")
        // Switching to buyout asks for a buy price instead of a due date, so no due date is saved.
        click("收购")
        type("登录账号 *", "buy-user")
        type("登录密码 *", "secret")
        type("买入价 *", "800")
        click("保存入库")
        compose.waitUntilText("寄售成功")
        val saved = server.withState { accounts.values.single() }
        assertEquals(listOf("buyout", "inventory"), listOf(saved.mode, saved.status))
        assertEquals(800.0, saved.buyPrice!!, 0.0)
        assertNull(saved.dueDate)
        backToAccountList("账号 buy-user")
        // The list shows the appraised 900, not the 800 buy price.
        compose.onNodeWithText("估值 ¥900.00").assertExists()
    }

    @Test
    fun editChangesTheAccountOnTheServer() {
        // Server-side paths for the seeded screenshots; the edit must send them back unchanged.
        val shots = listOf("/media/a.png", "/media/b.png")
        start { repo ->
            runBlocking {
                // Seeded before launch with a due date 30 days out, region B服 and one asset field,
                // so the edit form starts filled from the server.
                repo.createAccount(AccountCreateRequest(
                    gameId = 1, loginUsername = "old-user", loginPassword = "pw", mode = "pawn",
                    region = "B服", appraisedValue = 500.0, dueDate = LocalDate.now().plusDays(30).toString(),
                    screenshots = shots, assetFields = mapOf("五星角色" to 3.0),
                ))
            }
        }
        compose.onAllNodesWithText("账号")[0].performClick()
        compose.waitUntilText("账号 old-user")
        compose.onNodeWithText("账号 old-user").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("编辑").performClick()
        compose.waitUntilText("编辑账号")
        // The form opens with the stored username.
        compose.onNode(hasSetTextAction() and hasText("登录账号 *")).assert(hasText("old-user"))
        type("评估值", "1500")
        type("登录账号 *", "new-user")
        // A recreation keeps the screenshots, quantities and ticks as well as the typed text.
        scenario.recreate()
        compose.waitUntilText("编辑账号")
        click("保存修改")
        compose.waitUntilText("入库信息已保存")
        val saved = server.withState { accounts.values.single() }
        // The password is never retyped, so the stored one and the region survive the save.
        assertEquals(listOf("new-user", "pw", "B服"), listOf(saved.loginUsername, saved.loginPassword, saved.region))
        assertEquals(1500.0, saved.appraisedValue, 0.0)
        assertEquals(shots to mapOf("五星角色" to 3.0), saved.screenshots to saved.assetFields)
    }

    @Test
    fun emptyRequiredFieldIsRefusedOnItsStep() {
        openIntake()
        fillStepOne("1000")
        type("登录密码 *", "secret")
        click("保存入库")
        compose.waitUntilText("请填写登录账号")
        // The error keeps the form on step two, where the missing field lives.
        compose.onNodeWithText("第 2 步 · 交易信息").assertExists()
        // A step-one field sends the form back to step one.
        type("评估值", "")
        type("登录账号 *", "someone")
        // Typing into the field clears its error before the next save.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("请填写登录账号").fetchSemanticsNodes().isEmpty() }
        click("保存入库")
        compose.waitUntilText("请填写大于 0 的评估值")
        compose.onNodeWithText("第 1 步 · 游戏、截图与估价").assertExists()
        // Neither refused save reached the server.
        assertTrue(server.withState { accounts.isEmpty() })
    }
}
