/*
 * Gives each test a freshly started ShopServer and an emptied DataStore before it runs, and closes
 * the launched activity and shuts the server after. createEmptyComposeRule has no activity of its
 * own; it finds whatever MainActivity launchApp starts. signIn prepares a logged-in session
 * through the repository and SessionPreferences, so a later launch skips the login screen.
 * waitUntilText is the shared wait used by all these tests.
 */
package com.calbera.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.SessionPreferences
import com.calbera.app.data.dataStore
import com.calbera.stubs.ShopServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** Starts the stand-in server and a clean session for each test; the app starts from MainActivity. */
@RunWith(AppTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and state.
     */
    protected val server = ShopServer()
    protected lateinit var baseUrl: String
    protected val context: Application get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        baseUrl = server.start()
        // Without this a session saved by an earlier test would carry over and change the start
        // screen.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    @After fun stopServer() {
        // Closes the activity before the server stops, so the app is not left calling a dead
        // server.
        scenario?.close()
        server.shutdown()
    }

    /** Logs in as the seed's admin with a PIN set, and stores the session as the app's login does. */
    protected fun signIn(pin: String = "123456"): CalberaRepository = runBlocking {
        // The first repository sends no token and only logs in; the second supplies the token it
        // returned.
        val login = CalberaRepository(context, baseUrl) { "" }.login("admin", "admin123")
        val repository = CalberaRepository(context, baseUrl) { login.accessToken }
        // Sets the PIN on the server, which credential viewing checks; savePin keeps the same PIN
        // on the device.
        repository.changePin(pin)
        SessionPreferences(context).run {
            saveLogin(baseUrl, login.accessToken, login.username)
            savePin(pin)
        }
        repository
    }

    protected fun launchApp(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it }
}

/**
 * Waits up to 10 s for a node with the text, exact or as a substring; on timeout it prints every
 * text on screen and rethrows the original failure.
 */
fun ComposeTestRule.waitUntilText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) = try {
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    val shown = onAllNodes(isRoot().not(), true).fetchSemanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
    println("Waited for \"$text\"; the screen shows: $shown")
    throw e
}
