/*
 * Covers two flows in the launched app: editing the market item table in settings, and the update
 * offer that downloads a package and hands it to the system installer. The update tests set the
 * server's offered version before launch. They then collect every intent the app starts through
 * startedIntents into the shared started list, so assertions can look back at intents already
 * taken off Robolectric's queue. assertInstallerStarted checks the install intent's type,
 * FileProvider authority and read grant, and that its URI yields the whole 4096-byte download.
 */
package com.calbera.app

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.calbera.app.ui.AppViewModel
import com.calbera.stubs.AppVersionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MarketAndUpdateTest : AppTestBase() {
    @Test
    fun marketTableSavesAndBadRowsKeepSaveDisabled() {
        signIn()
        launchApp()
        compose.waitUntilText("到期提醒")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("物品行情表").performScrollTo().performClick()
        compose.waitUntilText("雷电将军")
        // The node is looked up afresh on each assertion, so one handle tracks the button's
        // enabled state as rows change.
        val save = compose.onNodeWithText("全量保存行情表")
        save.assertIsNotEnabled() // nothing changed yet

        compose.onNodeWithText("新增条目").performClick()
        save.assertIsNotEnabled() // blank name
        // Scrolls the list to its footer so the newly added row's fields are composed and
        // reachable.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("保存为全量覆盖", substring = true))
        // onLast targets the new row, the last of the name fields; 护摩之杖 already exists in the
        // table.
        compose.onAllNodesWithText("标准名称").onLast().performTextReplacement("护摩之杖")
        save.assertIsNotEnabled() // duplicate name
        compose.onAllNodesWithText("标准名称").onLast().performTextReplacement("神乐之真意")
        compose.onAllNodesWithText("金价").onLast().performTextReplacement("1.2.3")
        save.assertIsNotEnabled() // bad price
        compose.onAllNodesWithText("金价").onLast().performTextReplacement("88")
        save.assertIsEnabled()

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription("删除 原石 x6480"))
        compose.onNodeWithContentDescription("删除 原石 x6480").performClick()
        // Deleting asks for confirmation before the row goes.
        compose.onNodeWithText("删除").performClick()
        save.performClick()
        compose.waitUntilText("物品行情表已保存")
        val items = server.withState { marketItems[1]!! }
        // The saved table keeps the remaining rows in order with the new one last, and the x6480
        // row is gone.
        assertEquals(listOf("雷电将军", "护摩之杖", "神乐之真意"), items.map { it.name })
        assertEquals(88.0, items.last().price, 0.0)
    }

    /**
     * Accumulates intents across calls, since nextStartedActivity removes each one it returns.
     */
    private val started = mutableListOf<Intent>()

    /** Every intent the app has started so far (the notification permission request among them). */
    private fun startedIntents(): List<Intent> {
        compose.waitForIdle() // lets the main looper deliver what the download finished
        val app = shadowOf(context)
        // Drains the queue: the elvis break leaves the loop at the first null.
        while (true) started += app.nextStartedActivity ?: break
        return started
    }

    private fun offerUpdate() {
        // Version 1.3.0 is offered, above the 1.2.0 the app reports elsewhere; it is set before
        // launch so the start-up check finds it.
        server.appVersion = AppVersionInfo(versionCode = 9, versionName = "1.3.0", apkPath = "downloads/calbera-1.3.0.apk", notes = "修复若干问题")
        signIn()
    }

    private fun assertInstallerStarted() {
        compose.waitUntil(10_000) { startedIntents().any { it.action == Intent.ACTION_VIEW } }
        val install = started.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI from the app's FileProvider with a read grant, not a
        // file path.
        assertEquals("com.calbera.app.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The content URI opens the whole downloaded package.
        assertEquals(4096, context.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes().size })
    }

    @Test
    fun offeredUpdateDownloadsAndStartsInstaller() {
        offerUpdate()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launchApp()
        compose.waitUntilText("发现新版本 v1.3.0")
        compose.waitUntilText("修复若干问题")
        // The label starts with two spaces, so the text must include them to match.
        compose.onNodeWithText("  立即下载").performClick()
        assertInstallerStarted()
        // Once handed off, a non-forced update's dialog closes.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("发现新版本 v1.3.0").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun installWithoutPermissionOpensUnknownSourcesSettingsThenResumes() {
        offerUpdate()
        // Without install permission, the app first sends the user to the unknown-sources settings
        // page for this package.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val scenario = launchApp()
        compose.waitUntilText("发现新版本 v1.3.0")
        compose.onNodeWithText("  立即下载").performClick()
        compose.waitUntil(10_000) { startedIntents().any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES } }
        val settings = started.first { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:com.calbera.app", settings.dataString)
        compose.waitUntilText("正在打开系统安装器…")
        // The download has finished, at progress 100 with a 4096-byte file, while the install
        // waits on permission.
        scenario.onActivity {
            val update = ViewModelProvider(it)[AppViewModel::class.java].updateState.value
            assertEquals(100, update.progress)
            assertEquals(4096L, update.downloadedApk!!.length())
        }
        // No install intent goes out before permission is given.
        assertTrue(started.none { it.action == Intent.ACTION_VIEW })
        // The user allows installs in settings and comes back: the install resumes.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // The settings result is answered through the recorded intent, which resumes the pending
        // install.
        scenario.onActivity { shadowOf(it).receiveResult(settings, Activity.RESULT_OK, null) }
        assertInstallerStarted()
    }
}
