/*
 * Immutable update status: the latest AppVersion, flags for checking, downloading and installing,
 * integer progress, error text, an install-blocked flag and the downloaded APK file.
 */
package com.calbera.app.ui

import com.calbera.app.data.AppVersion
import java.io.File

data class UpdateUiState(
    val latest: AppVersion? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val installing: Boolean = false,
    val progress: Int = 0,
    val error: String? = null,
    val installBlocked: Boolean = false,
    val downloadedApk: File? = null
)
