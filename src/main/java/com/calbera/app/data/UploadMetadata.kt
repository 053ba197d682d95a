/*
 * Holds an upload's optional display name and byte length; either may be unknown.
 */
package com.calbera.app.data

internal data class UploadMetadata(
    val displayName: String?,
    val contentLength: Long?
)
