/*
 * The result of an upload: the stored path, its URL and its size.
 */
package com.calbera.app.data

data class UploadResponse(
    val path: String,
    val url: String,
    val size: Long
)
