/*
 * Shows the sign-in form for a logged-out session. The server address, username and password are
 * typed into local saved state seeded from the session, and the button hands all three to onLogin.
 * The session supplies the error text and a loading flag that disables the button while a login
 * runs.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.SessionUiState
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText

@Composable
fun LoginScreen(session: SessionUiState.LoggedOut, onLogin: (String, String, String) -> Unit) {
    // Keyed on the session's value, so the field resets when the session brings a different
    // address; otherwise the typed text survives recreation.
    var baseUrl by rememberSaveable(session.baseUrl) { mutableStateOf(session.baseUrl) }
    // Seeded the same way from session.username, so a login that comes back with another username
    // replaces what was typed.
    var username by rememberSaveable(session.username) { mutableStateOf(session.username) }
    // Never seeded from the session, so the password always starts blank.
    var password by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the password is hidden again after a recreation. The toggle button
    // receives this state so it can flip it.
    val passwordVisible = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(ColorTokens.loginGlow, appBackground)))
            .verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("号当铺", Modifier.padding(top = 48.dp), color = goldPrimary, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Black)
        Text("登录门店服务器", color = mutedText)
        OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("服务器地址") })
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("用户名") })
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("密码") },
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { LoginPasswordToggleButton(passwordVisible) },
        )
        // The session's error text shows above the button until a later session state clears it.
        session.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Sends the three fields exactly as typed. While session.isLoading is true the button is
        // disabled, so a second tap cannot start another login.
        Button(
            onClick = { onLogin(baseUrl, username, password) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !session.isLoading,
        ) { LoginSubmitContent(session) }
    }
}
