/*
 * Hosts the Compose UI and feeds it two things from outside: an account id carried by launching
 * intents, and APK install requests. accountId pulls a positive id from the intent in onCreate and
 * onNewIntent into Compose state, which CalbeRaApp reads and clears through
 * onPendingAccountConsumed. installApk checks in order that the file exists, that its signatures
 * match the installed app, and that unknown-source installs are allowed, then hands off to
 * launchApkInstaller. While the user is on the permission screen the file waits in
 * pendingInstallFile, and the settings result callback either resumes the install or reports
 * failure.
 */
package com.calbera.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.calbera.app.notifications.EXTRA_ACCOUNT_ID
import com.calbera.app.ui.AppViewModel
import com.calbera.app.ui.CalbeRaApp
import com.calbera.app.ui.theme.CalbeRaTheme
import java.io.File

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels()
    /**
     * Compose state, so an id set in onNewIntent reaches CalbeRaApp.
     */
    private var pendingAccountId by mutableStateOf<Int?>(null)
    /**
     * Set only while the unknown-sources settings screen is open, and cleared on each outcome so a
     * stale file is not installed later.
     */
    private var pendingInstallFile: File? = null
    /**
     * The grant result is not used.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    private val unknownSourcesSettings =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // On return from settings, a pending file is installed if permission is now granted;
            // otherwise it is dropped and a failure is reported.
            pendingInstallFile?.takeIf { packageManager.canRequestPackageInstalls() }
                ?.let(::launchApkInstaller)
                ?: pendingInstallFile?.let {
                    pendingInstallFile = null
                    viewModel.onInstallFailed("请允许号当铺安装未知来源应用后重试")
                }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        pendingAccountId = accountId(intent)
        setContent {
            CalbeRaTheme {
                CalbeRaApp(
                    viewModel = viewModel,
                    pendingAccountId = pendingAccountId,
                    onPendingAccountConsumed = { pendingAccountId = null },
                    onInstallApk = ::installApk
                )
            }
        }
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new one.
        setIntent(intent)
        pendingAccountId = accountId(intent)
    }

    private fun installApk(file: File) {
        if (!file.isFile) {
            viewModel.onInstallFailed("安装包不存在，请重新下载")
            return
        }
        // Checked before the permission step so the user is not sent to settings for an install
        // the system would reject.
        if (
            hasSignatureConflict(file)
        ) {
            pendingInstallFile = null
            viewModel.onInstallBlocked(SIGNATURE_CONFLICT_MESSAGE)
            return
        }
        if (!packageManager.canRequestPackageInstalls()) {
            pendingInstallFile = file
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            // Launching can throw if no activity handles the settings action, so the parked file
            // is released here too.
            runCatching { unknownSourcesSettings.launch(settingsIntent) }
                .onFailure {
                    pendingInstallFile = null
                    viewModel.onInstallFailed("无法打开未知来源授权页面")
                }
            return
        }
        launchApkInstaller(file)
    }

    private fun launchApkInstaller(file: File) {
        // Cleared first so the settings callback cannot start the same install twice.
        pendingInstallFile = null
        val launched = runCatching {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the system installer open the content URI served by the
                // FileProvider.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(installIntent)
        }.isSuccess
        if (launched) viewModel.onInstallLaunched() else viewModel.onInstallFailed("无法打开系统安装器，请稍后重试")
    }

    /**
     * Signatures become byte lists because arrays compare by identity, and the lists compare in
     * order. If the package is not installed there is no conflict. If the archive cannot be
     * parsed, incoming is null and counts as no signatures, so any installed signature reports a
     * conflict.
     */
    private fun hasSignatureConflict(file: File): Boolean {
        val installed = try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val incoming = packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNATURES
        )
        val installedSignatures = installed.signatures.orEmpty().map { it.toByteArray().toList() }
        val incomingSignatures = incoming?.signatures.orEmpty().map { it.toByteArray().toList() }
        return installedSignatures != incomingSignatures
    }

    /**
     * A missing extra defaults to -1, so absent, zero and negative ids all become null; an extra
     * of 5 yields 5.
     */
    private fun accountId(intent: Intent): Int? =
        intent.getIntExtra(EXTRA_ACCOUNT_ID, -1).takeIf { it > 0 }

    private companion object {
        const val SIGNATURE_CONFLICT_MESSAGE =
            "当前安装的旧版本签名与新版不一致，无法直接覆盖安装。请到手机设置→应用管理→号当铺 卸载后，再重新打开更新下载安装。（卸载前请先记下服务器地址）"
    }
}
