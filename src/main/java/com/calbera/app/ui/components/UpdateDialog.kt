/*
 * Renders an app-update prompt as a Material 3 alert dialog that is driven entirely by an
 * UpdateUiState snapshot plus a force flag, keeping no state of its own beyond scroll positions.
 * UpdateDialog derives the latest version, whether an APK is downloaded and whether installation
 * is blocked, then hands these to separate header, body and action composables, and each one picks
 * a single branch from the state. The caller owns every state transition, and the dialog only
 * reports clicks through onDownload, onInstall and onDismiss. Apart from the blocked-install
 * button, dismissal is suppressed while force is set or a download or install is running.
 */
package com.calbera.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calbera.app.data.AppVersion
import com.calbera.app.ui.UpdateUiState
import com.calbera.app.ui.theme.danger
import com.calbera.app.ui.theme.goldPrimary
import com.calbera.app.ui.theme.mutedText

@Composable
fun UpdateDialog(
    state: UpdateUiState,
    force: Boolean,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit
) {
    // When state.latest is null the function returns before emitting anything, so the caller can
    // keep this call in composition and let the state alone decide whether the dialog appears.
    val latest = state.latest ?: return
    val downloaded = state.downloadedApk != null
    // 安装前校验失败时只展示阻断原因，避免再出现「立即下载/稍后再说」或重复走安装流程。
    val installBlocked = state.installBlocked && state.error != null
    // The lambda is keyed on force, state and onDismiss so it is rebuilt whenever any of them
    // changes; a lambda kept from an older state would let a back press or an outside tap dismiss
    // the dialog mid-download.
    val safeDismiss = remember(force, state, onDismiss) {
        {
            if (!force && !state.downloading && !state.installing) {
                onDismiss()
            }
        }
    }

    // Only safeDismiss is wired to onDismissRequest, while the explicit buttons below call
    // onDismiss directly because their own visibility and enabled rules already cover the same
    // conditions.
    AlertDialog(
        onDismissRequest = safeDismiss,
        icon = { UpdateDialogIcon() },
        title = { UpdateDialogHeader(force, latest, installBlocked) },
        text = {
            if (installBlocked) {
                // installBlocked already requires a non-null error, so orEmpty only satisfies the
                // nullable type, because a property read from another object is not smart-cast.
                UpdateBlockedMessage(force, message = state.error.orEmpty())
            } else {
                UpdateDialogContent(
                    force = force,
                    state = state,
                    latest = latest,
                    downloaded = downloaded
                )
            }
        },
        confirmButton = {
            UpdateDialogActions(
                state = state,
                force = force,
                downloaded = downloaded,
                installBlocked = installBlocked,
                onDownload = onDownload,
                onInstall = onInstall,
                onDismiss = onDismiss
            )
        },
        dismissButton = {
            if (!force && !state.downloading && !state.installing && !installBlocked) {
                // Shown under the same conditions as safeDismiss, plus not blocked, because the
                // blocked view supplies its own close button through UpdateDialogActions.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("稍后再说") }
            }
        }
    )
}

@Composable
private fun UpdateDialogIcon() {
    // The icon is decorative, so a null contentDescription keeps screen readers from announcing
    // it.
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = null,
        tint = goldPrimary,
        modifier = Modifier.size(28.dp)
    )
}

@Composable
private fun UpdateDialogHeader(force: Boolean, latest: AppVersion, installBlocked: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (force) {
            Text(
                "强制更新",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The version line stays the same while the prefix switches, so a blocked install still
        // names the version that failed.
        Text(
            if (installBlocked) "安装校验未通过 v${latest.versionName}"
            else "发现新版本 v${latest.versionName}"
        )
    }
}

@Composable
private fun UpdateBlockedMessage(force: Boolean, message: String) {
    // The forced branch repeats the headline UpdateDialogContent shows. The message is capped at
    // 320dp and scrolls, so a long error cannot push the action buttons off screen.
    if (force) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                "为保证功能与安全，此版本为强制更新",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState())
            )
        }
    } else {
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 320.dp)
                .verticalScroll(rememberScrollState())
        )
    }
}

@Composable
private fun UpdateDialogContent(
    force: Boolean,
    state: UpdateUiState,
    latest: AppVersion,
    downloaded: Boolean
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (force) {
            Text(
                "为保证功能与安全，此版本为强制更新",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Notes are shown only when not blank, inside a 180dp scrolling box, so long release notes
        // cannot crowd out the status section below.
        if (latest.notes.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Text("更新说明", fontWeight = FontWeight.SemiBold)
                Text(
                    latest.notes,
                    modifier = Modifier.padding(top = 6.dp),
                    color = mutedText,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        when {
            // Branches are checked in order and only the first match shows. For example,
            // downloading true with a non-null error shows the progress bar, not the error.
            state.downloading -> UpdateDownloadingSection(state)
            state.installing -> UpdateInstallingSection()
            state.error != null -> UpdateErrorSection(state)
            downloaded -> UpdateReadySection()
            else -> UpdatePromptSection()
        }
    }
}

@Composable
private fun UpdateDownloadingSection(state: UpdateUiState) {
    Text("正在下载安装包…", color = mutedText)
    // progress is a percentage from 0 to 100 and is scaled to the 0..1 range the indicator
    // expects. For example, 45 becomes 0.45f. The spoken description repeats the percentage,
    // because the bar alone gives no readable value.
    LinearProgressIndicator(
        progress = { state.progress / 100f },
        modifier = Modifier.fillMaxWidth().semantics { contentDescription = "下载进度 ${state.progress}%" }
    )
    Text(
        "${state.progress}%",
        color = goldPrimary,
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
private fun UpdateInstallingSection() {
    Text("正在打开系统安装器…", color = goldPrimary)
}

@Composable
private fun UpdatePromptSection() {
    Text("是否立即下载并安装此版本？", color = mutedText)
}

@Composable
private fun UpdateDialogActions(
    state: UpdateUiState,
    force: Boolean,
    downloaded: Boolean,
    installBlocked: Boolean,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit
) {
    // Busy states outrank downloaded, and downloaded is checked before error, so with both an APK
    // and an error present the button offers installation while the body above shows the error
    // text.
    when {
        installBlocked -> {
            TextButton(
                onClick = onDismiss,
                enabled = !force || !state.downloading && !state.installing,
                modifier = Modifier.defaultMinSize(minHeight = 48.dp)
            ) { Text(if (force) "关闭应用" else "知道了") }
        }
        state.downloading || state.installing -> {
            // A spinner replaces every button while busy, so no second download or install can be
            // started until the state clears both flags.
            CircularProgressIndicator(Modifier.defaultMinSize(minHeight = 48.dp))
        }
        downloaded -> {
            Button(onClick = onInstall, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) {
                Icon(Icons.Filled.Download, contentDescription = null)
                Text("  立即安装")
            }
        }
        state.error != null -> {
            // Retry reuses onDownload, so the caller must reset the error and restart the download
            // from that single callback.
            Button(onClick = onDownload, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("重试下载") }
        }
        else -> {
            Button(onClick = onDownload, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) {
                Icon(Icons.Filled.Download, contentDescription = null)
                Text("  立即下载")
            }
        }
    }
}

@Composable
private fun UpdateErrorSection(state: UpdateUiState) {
    // The danger colour at 10% alpha tints the background lightly, while the text itself uses the
    // theme error colour for contrast.
    Surface(color = danger.copy(alpha = 0.1f), shape = MaterialTheme.shapes.small) {
        Text(
            state.error.orEmpty(),
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun UpdateReadySection() {
    // Shown only when downloadedApk is set and no download, install or error is pending, matching
    // the install button in UpdateDialogActions.
    Text("安装包下载完成，可立即打开系统安装器。", color = goldPrimary)
}
