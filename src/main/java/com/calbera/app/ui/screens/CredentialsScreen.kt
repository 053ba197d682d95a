/*
 * Shows a PIN gate that asks AppViewModel for one listing's stored login details, then displays
 * them with copy buttons. The view model's credentials state drives the whole screen. While its
 * data is null, the screen shows the PIN field, any error and a loading label. Once data arrives,
 * the same column switches to read-only cards. Because the credentials are reset on entry and on
 * disposal, every visit needs a new viewCredentials call. CredentialValue draws one labelled field
 * and puts its raw text on the clipboard.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.theme.appBackground
import com.calbera.app.ui.theme.goldBorder
import com.calbera.app.ui.theme.goldSecondary
import com.calbera.app.ui.theme.surfaceElevated

@Composable
fun CredentialsScreen(viewModel: AppViewModel, id: Int, onBack: () -> Unit) {
  val state by viewModel.credentials.collectAsState()
  // rememberSaveable keeps the typed PIN across configuration changes, and resetCredentials does
  // not clear it.
  var pin by rememberSaveable { mutableStateOf("") }
  // Clear any revealed credentials both when entering and when leaving the screen.
  DisposableEffect(id) { viewModel.resetCredentials(); onDispose { viewModel.resetCredentials() } }

  Column(Modifier.fillMaxSize()) {
    TopAppBar(
      title = { Text("房源凭证") },
      navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "返回") } },
      colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground),
    )

    Column(
      Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
    ) {
      Card(
        Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, goldBorder),
        colors = CardDefaults.cardColors(
      containerColor = goldSecondary.copy(alpha = 0.08f),
    ),
      ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Outlined.Security, null, tint = goldSecondary)
          // The banner switches only on state.data, so the logged-view wording appears only after
          // the server has returned credentials.
          Text(
            if (state.data == null) "校验 PIN 后，服务端会记录查看人、时间和账号。"
      else "本次查看已记录日志",
            Modifier.padding(start = 12.dp),
          )
        }
      }

      Spacer(Modifier.height(20.dp))
      val data = state.data
      if (data == null) {
        // Input is kept to digits and cut to six characters. For example, pasting "12a3456789"
        // gives "123456", so the button's length check means exactly six digits have been entered.
        PinField(
          "输入 6 位个人 PIN",
          pin,
          onValueChange = { pin = it.filter(Char::isDigit).take(6) },
        )
        state.error?.let {
          Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
        }
        // The button is disabled while state.loading is true, so no second call starts until the
        // flag clears. The id and the current pin are passed to viewCredentials unchanged.
        Button(
          onClick = { viewModel.viewCredentials(id, pin) },
          enabled = pin.length == 6 && !state.loading,
          modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
        ) {
          Text(if (state.loading) "正在校验…" else "校验并查看")
        }
      } else {
        CredentialValue("登录账号", data.loginUsername)
        CredentialValue("登录密码", data.loginPassword)
        // Phone and email can be null. orEmpty turns null into "", which CredentialValue shows as
        // a dash with copying disabled.
        CredentialValue("绑定手机", data.boundPhone.orEmpty())
        CredentialValue("绑定邮箱", data.boundEmail.orEmpty())
        Text(
          "请仅在业务需要时复制，并在处理完毕后离开此页面。",
          Modifier.padding(top = 16.dp),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }
}

@Composable
private fun CredentialValue(label: String, value: String) {
  // The clipboard manager is read from the composition local during composition, so the click
  // lambda uses the platform clipboard of the current context.
  val clipboard = LocalClipboardManager.current
  Card(
    Modifier.fillMaxWidth().padding(vertical = 6.dp),
    border = BorderStroke(1.dp, goldBorder),
    colors = CardDefaults.cardColors(
      containerColor = surfaceElevated,
    ),
  ) {
    Row(
      Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, bottom = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the label column all the width left over, which keeps the copy button at
      // the end of the row.
      Column(Modifier.weight(1f)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        // ifBlank shows a dash for empty or whitespace-only values, but only on screen; the value
        // itself is unchanged.
        Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
      }
      // Blank values are guarded twice: the button is disabled, and onClick checks again. The raw
      // value is copied, never the dash.
      IconButton(
        onClick = { if (value.isNotBlank()) clipboard.setText(AnnotatedString(value)) },
        enabled = value.isNotBlank(),
      ) {
        Icon(Icons.Outlined.ContentCopy, contentDescription = "复制$label")
      }
    }
  }
}
