/*
 * Checks the data layer's rules: how a typed server address is normalised, how login, HTTP,
 * connection and timeout failures become messages, that an oversized image is refused before
 * upload, and that a token the server no longer accepts logs the app out. Most checks call
 * CalberaRepository directly; the logout check goes through the launched app.
 */
package com.calbera.app

import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.calbera.app.data.ApiException
import com.calbera.app.data.CalberaRepository
import com.calbera.app.data.normalizeBaseUrl
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.SocketTimeoutException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest : AppTestBase() {
    /**
     * Runs the suspend block, requires it to throw ApiException, and returns that exception's
     * message.
     */
    private fun failure(block: suspend () -> Unit): String =
        assertThrows(ApiException::class.java) { runBlocking { block() } }.message!!

    @Test
    fun normalizeBaseUrlAddsSchemeAndSlashAndRejectsBadHosts() {
        // Blank input falls back to the default address.
        assertEquals("https://api.example/", normalizeBaseUrl("  "))
        assertEquals("http://shop.local:8080/", normalizeBaseUrl(" shop.local:8080 "))
        // A scheme already present is kept as typed and only the slash is added.
        assertEquals("HTTPS://shop.example/api/", normalizeBaseUrl("HTTPS://shop.example/api"))
        assertEquals("服务器地址格式不正确", assertThrows(IllegalArgumentException::class.java) { normalizeBaseUrl("http://bad host") }.message)
    }

    @Test
    fun repositoryMapsServerAndNetworkFailuresToMessages() {
        assertEquals("用户名或密码错误", failure { CalberaRepository(context, baseUrl) { null }.login("admin", "nope") })
        val canned = MockWebServer()
        // For a 422 the detail value is passed on as raw JSON text.
        canned.enqueue(MockResponse().setResponseCode(422).setBody("""{"detail":[{"loc":"pin","msg":"too short"}]}"""))
        // A 500 with no body gives the generic message with the status code.
        canned.enqueue(MockResponse().setResponseCode(500))
        canned.start()
        val repository = CalberaRepository(context, canned.url("/").toString()) { null }
        assertEquals("""[{"loc":"pin","msg":"too short"}]""", failure { repository.games() })
        assertEquals("请求失败（500）", failure { repository.games() })
        canned.shutdown()
        // A .invalid host never resolves, so this hits the connection message.
        assertEquals("无法连接服务器,请检查地址和网络", failure { CalberaRepository(context, "http://nowhere.invalid/") { null }.games() })
        // A read timeout takes 150 s against a real socket, so the repository's one call path is given it directly.
        val call = CalberaRepository::class.java.getDeclaredMethod("call", Function1::class.java, Continuation::class.java)
            .apply { isAccessible = true }
        val timeout: suspend () -> Unit = { throw SocketTimeoutException() }
        // The block throws before suspending, so the ApiException comes straight out of invoke
        // wrapped in InvocationTargetException.
        val error = assertThrows(InvocationTargetException::class.java) { call.invoke(repository, timeout, Continuation<Any?>(EmptyCoroutineContext) {}) }
        assertEquals("请求超时,请重试", error.cause!!.message)
    }

    @Test
    fun uploadOverTenMegabytesIsRefusedBeforeSending() {
        val repository = signIn()
        // One byte over 10 MiB, the smallest file the limit refuses.
        val image = File(context.cacheDir, "big.jpg").apply { writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
        assertEquals("图片不能超过 10MB", failure { repository.upload(Uri.fromFile(image)) })
        image.writeBytes(ByteArray(1024) { 7 })
        assertEquals(1024L, runBlocking { repository.upload(Uri.fromFile(image)) }.size)
        // Only the small upload reached the server; the big one never left.
        assertEquals(1, server.withState { uploads.size })
    }

    @Test
    fun aRejectedTokenLogsOut() {
        signIn()
        launchApp()
        compose.waitUntilText("到期提醒")
        // Dropping every server session makes the stored token invalid, so the next request from
        // the account tab triggers logout.
        server.withState { sessions.clear() }
        compose.onAllNodesWithText("账号")[0].performClick()
        compose.waitUntilText("登录已失效，请重新登录")
        compose.waitUntilText("安全登录")
    }
}
