/*
 * Parsed reply of appVersion: version code and name, APK link, notes and a force flag.
 */
package com.calbera.app.data

data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    val force: Boolean = false
)
