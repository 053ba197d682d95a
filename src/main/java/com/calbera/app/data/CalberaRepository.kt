package com.calbera.app.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import okio.Buffer
import okio.source

/**
 * 10 × 1024 × 1024 = 10,485,760 bytes.
 */
private const val MAX_IMAGE_BYTES = 10L * 1024L * 1024L
private const val UPLOAD_BUFFER_BYTES = 8L * 1024L

internal fun ContentResolver.uploadMetadata(uri: Uri): UploadMetadata {
    var displayName: String? = null
    var size: Long? = null

    // Any query failure is swallowed; name and size then stay null.
    runCatching {
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
                // A zero or negative size counts as unknown, which triggers the descriptor
                // fallback.
                size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex).takeIf { it > 0L } else null
            }
        }
    }

    // Fall back to the file descriptor length when the provider reports no usable size
    if (size == null) {
        size = runCatching {
            openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()?.takeIf { it > 0L }
    }

    return UploadMetadata(displayName, size)
}

internal fun ContentResolver.measureImageBytes(uri: Uri): Long {
    val stream = openInputStream(uri) ?: throw ApiException("无法读取所选图片")
    return stream.source().use { source ->
        val buffer = Buffer()
        var total = 0L
        while (true) {
            val read = source.read(buffer, UPLOAD_BUFFER_BYTES)
            if (read == -1L) break
            // Counted bytes are dropped, so memory holds at most one chunk.
            buffer.skip(read)
            total += read
            // Fails as soon as the limit is passed, without reading the remainder.
            if (total > MAX_IMAGE_BYTES) throw ApiException("图片不能超过 10MB")
        }
        if (total == 0L) throw ApiException("所选图片为空")
        total
    }
}
