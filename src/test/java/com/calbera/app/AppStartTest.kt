/*
 * Launches MainActivity without signing in, so the cleared session leads to the login screen. It
 * gathers every text and field content from the unmerged semantics tree, prints them, asserts the
 * four login labels are there, then draws the window's decor view into a bitmap and writes it as a
 * PNG. NATIVE graphics mode lets that draw render real pixels.
 */
package com.calbera.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host: Robolectric launches MainActivity as the manifest declares it
 * (CalbeRaApplication first), prints the text on the screen and saves a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : AppTestBase() {
    @Test
    fun startShowsLoginScreen() {
        val scenario = launchApp()
        compose.waitUntilText("安全登录")
        // The unmerged tree reports each text on its own node; isRoot().not() skips the root, and
        // EditableText adds what fields hold.
        val texts = compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
        println("Screen text:\n" + texts.joinToString("\n"))
        assertTrue(texts.containsAll(listOf("服务器地址", "用户名", "密码", "安全登录")))
        val png = File("target/app-start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Sized from the decor view's laid-out width and height; onActivity runs this on the
            // activity's thread.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved ${png.absolutePath}")
    }
}
