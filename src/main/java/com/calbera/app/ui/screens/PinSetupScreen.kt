/*
 * Asks a user on first login to set a six-digit PIN, typed twice, and offers logout instead.
 * PinField is the shared PIN input: it strips everything but digits, caps the length at six, and
 * is reused by SettingsScreen for its change-PIN dialog. Both entries go to onSubmitPin as typed,
 * and this code does not compare them.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.calbera.app.ui.SessionUiState
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText
import androidx.compose.foundation.background

/** A 6-digit PIN input, hidden until its eye is tapped; it keeps only digits, at most six. */
@Composable
internal fun PinField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Each PinField owns its own visibility flag, so revealing one field leaves the others masked.
    // The flag is not saved across recreation.
    val visible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value,
        { onValueChange(it.filter(Char::isDigit).take(6)) },
        Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        trailingIcon = { IconButton({ visible.value = !visible.value }) { PinVisibilityIcon(visible) } },
    )
}

@Composable
fun PinSetupScreen(session: SessionUiState.PinRequired, onSubmitPin: (String, String) -> Unit, onLogout: () -> Unit) {
    // Saved, so both entries survive rotation.
    var pin by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(appBackground).verticalScroll(rememberScrollState()).imePadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("设置管理 PIN", Modifier.padding(top = 48.dp), color = goldPrimary, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Greets the user by the session's username and states the six-digit rule that PinField
        // enforces.
        Text("${session.username}，首次登录请设置 6 位数字 PIN，查看账号密码时需要输入。", color = mutedText)
        PinField("PIN", pin) { pin = it }
        PinField("再次输入 PIN", confirmation) { confirmation = it }
        session.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while session.isSubmitting, so a submit already in flight cannot be repeated.
        Button(
            onClick = { onSubmitPin(pin, confirmation) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !session.isSubmitting,
        ) { PinSetupSubmitContent(session) }
        // Logout stays available, so the user can leave without setting a PIN.
        TextButton(onLogout, Modifier.fillMaxWidth()) { Text("退出登录") }
    }
}
