/*
 * Streams the content behind a Uri into an OkHttp request body and reports upload progress through
 * a callback as a fraction from 0 to 1. The caller-supplied length serves both as contentLength
 * and as the divisor for progress. Each writeTo call opens the stream again.
 */
package com.calbera.app.data

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

internal class ProgressRequestBody(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val mediaType: MediaType,
    private val length: Long,
    private val onProgress: (Float) -> Unit
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        // A null stream from the resolver raises an IOException instead of sending an empty body.
        resolver.openInputStream(uri)?.source()?.use { source ->
            val buffer = Buffer()
            var read: Long
            var uploaded = 0L
            onProgress(0f)
            while (source.read(buffer, UPLOAD_BUFFER_BYTES).also { read = it } != -1L) {
                sink.write(buffer, read)
                uploaded += read
                // Clamping keeps progress at or below 1 when length is smaller than the real
                // content.
                onProgress((uploaded.toDouble() / length).toFloat().coerceIn(0f, 1f))
            }
            // Reports completion even when length overstates the bytes read.
            onProgress(1f)
        } ?: throw IOException("无法读取所选图片")
    }
}
