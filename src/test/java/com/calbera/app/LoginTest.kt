/*
 * Runs the login screen and first-time PIN setup in the launched app against the test server.
 * logIn fills the address, username and password and submits; submitPin fills both PIN fields and
 * submits. Each test then waits for on-screen text and, where it matters, reads users or sessions
 * from the server state.
 */
package com.calbera.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTestBase() {
    private fun logIn(address: String, username: String, password: String) {
        compose.waitUntilText("安全登录")
        compose.onNodeWithText("服务器地址").performTextReplacement(address)
        compose.onNodeWithText("用户名").performTextReplacement(username)
        compose.onNodeWithText("密码").performTextReplacement(password)
        compose.onNodeWithText("安全登录").performClick()
    }

    private fun submitPin(pin: String, confirmation: String) {
        compose.onNodeWithText("PIN").performTextReplacement(pin)
        compose.onNodeWithText("再次输入 PIN").performTextReplacement(confirmation)
        compose.onNodeWithText("完成设置").performClick()
    }

    @Test
    fun firstLoginSetsPinThenEntersApp() {
        launchApp()
        logIn(baseUrl, "admin", "admin123")
        compose.waitUntilText("设置管理 PIN")
        // A five-digit PIN is refused; six digits are required.
        submitPin("12345", "12345")
        compose.waitUntilText("PIN 必须为 6 位数字")
        submitPin("123456", "654321")
        compose.waitUntilText("两次输入的 PIN 不一致")
        submitPin("123456", "123456")
        compose.waitUntilText("到期提醒")
        // The server stores the PIN set on the third attempt.
        assertEquals("123456", server.withState { users.first { it.username == "admin" }.pin })
    }

    @Test
    fun userWithPinEntersAppAndWrongPasswordShowsServerMessage() {
        // A stored PIN skips the setup screen, so the correct login goes straight to the home
        // text.
        server.withState { users.first { it.username == "admin" }.pin = "111111" }
        launchApp()
        logIn(baseUrl, "admin", "wrong")
        // The message shown comes from the server's reply to the wrong password.
        compose.waitUntilText("用户名或密码错误")
        logIn(baseUrl, "admin", "admin123")
        compose.waitUntilText("到期提醒")
    }

    @Test
    fun blankFieldsAndMalformedAddressAreRefused() {
        launchApp()
        logIn(baseUrl, "admin", "")
        compose.waitUntilText("请输入用户名和密码")
        logIn("http://bad host", "admin", "admin123")
        compose.waitUntilText("服务器地址格式不正确")
        // No session was created, so neither refused attempt logged in.
        assertEquals(0, server.withState { sessions.size })
    }

    @Test
    fun pinScreenLogsOut() {
        launchApp()
        // The staff account has no PIN yet, so login lands on PIN setup, from which logout returns
        // to the login screen.
        logIn(baseUrl, "staff", "staff123")
        compose.waitUntilText("设置管理 PIN")
        compose.onNodeWithText("退出登录").performClick()
        compose.waitUntilText("安全登录")
    }
}
