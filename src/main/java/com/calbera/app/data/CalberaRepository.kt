/*
 * Wraps the HTTP API in suspend calls that turn HTTP, network and argument failures into
 * ApiException, and prepares image uploads from content URIs. Each public method hands its request
 * to api inside call, so all error mapping happens in one place. An upload first works out a MIME
 * type, a file name and a byte length from the ContentResolver. It then rejects images over the
 * size cap and sends the content as a multipart part that reports progress.
 */
package com.calbera.app.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okio.Buffer
import okio.source
import retrofit2.HttpException

/**
 * Upload cap of 10,485,760 bytes, checked both while a stream is being measured and again before
 * sending.
 */
private const val MAX_IMAGE_BYTES = 10L * 1024L * 1024L
internal const val UPLOAD_BUFFER_BYTES = 8L * 1024L

/**
 * Reads the display name and size from the provider. Any query failure is swallowed, so both
 * values can stay null, and a size of zero or less counts as unknown.
 */
internal fun ContentResolver.uploadMetadata(uri: Uri): UploadMetadata {
    var displayName: String? = null
    var size: Long? = null

    runCatching {
        query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
                size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex).takeIf { it > 0L } else null
            }
        }
    }

    // Fall back to the file descriptor length when the provider reports no usable size
    if (size == null) {
        size = runCatching {
            // AssetFileDescriptor reports an unknown length as a negative value, which the filter
            // below turns into null.
            openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()?.takeIf { it > 0L }
    }

    return UploadMetadata(displayName, size)
}

/**
 * Counts the image's bytes by reading the stream to its end, for when no size is known in advance.
 */
internal fun ContentResolver.measureImageBytes(uri: Uri): Long {
    val stream = openInputStream(uri) ?: throw ApiException("无法读取所选图片")
    return stream.source().use { source ->
        val buffer = Buffer()
        var total = 0L
        while (true) {
            val read = source.read(buffer, UPLOAD_BUFFER_BYTES)
            if (read == -1L) break
            // Discards what was just read so the buffer never holds more than one chunk; only the
            // running count matters.
            buffer.skip(read)
            total += read
            // Stops as soon as the cap is passed, so an oversized stream is never read to its end.
            if (total > MAX_IMAGE_BYTES) throw ApiException("图片不能超过 10MB")
        }
        if (total == 0L) throw ApiException("所选图片为空")
        total
    }
}

class CalberaRepository(
    private val context: Context,
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
) {
    /**
     * A null token is passed on as an empty string.
     */
    private val api = ApiFactory.create(baseUrl) { tokenProvider().orEmpty() }

    suspend fun login(username: String, password: String): LoginResponse = call {
        api.login(LoginRequest(username, password))
    }

    suspend fun changePin(pin: String, oldPin: String? = null): MessageResponse = call {
        api.changePin(ChangePinRequest(pin, oldPin))
    }

    suspend fun appVersion(): AppVersion = call { api.appVersion() }
    suspend fun games(): List<Game> = call { api.games() }

    suspend fun marketItems(gameId: Int): List<MarketItem> = call { api.marketItems(gameId) }
    suspend fun updateMarketItems(body: MarketItemsUpdateRequest): List<MarketItem> = call { api.updateMarketItems(body) }

    suspend fun settings(): SettingsResponse = call { api.settings() }
    suspend fun updateSettings(body: SettingsUpdateRequest): SettingsResponse = call { api.updateSettings(body) }

    suspend fun balance(): BalanceResponse = call { api.balance() }
    suspend fun valuationUsage(): ValuationUsageResponse = call { api.valuationUsage() }
    suspend fun preview(gameId: Int, fields: Map<String, Double>): PreviewValueResponse = call {
        api.previewValue(PreviewValueRequest(gameId, fields))
    }
    suspend fun estimate(gameId: Int, screenshotUrls: List<String>): ValuationEstimateResponse = call {
        api.estimateValue(ValuationEstimateRequest(gameId, screenshotUrls))
    }

    suspend fun createAccount(body: AccountCreateRequest): Account = call { api.createAccount(body) }
    suspend fun updateAccount(id: Int, body: AccountUpdateRequest): Account = call {
        // Null optional fields are left out of the payload
        val payload = apiGson.toJsonTree(body).asJsonObject
        if (body.loginPassword == null) payload.remove("login_password")
        if (body.pawnStartDate == null) payload.remove("pawn_start_date")
        api.updateAccount(id, payload)
    }
    suspend fun accounts(status: String?, gameId: Int?, keyword: String?): AccountListResponse = call {
        // A blank keyword becomes null, so input of only spaces is sent with no keyword filter at
        // all.
        api.accounts(status, gameId, keyword.takeIf { !it.isNullOrBlank() })
    }
    suspend fun account(id: Int): Account = call { api.account(id) }
    suspend fun feePreview(id: Int): FeePreviewResponse = call { api.feePreview(id) }
    suspend fun extend(id: Int, days: Int): Account = call { api.extend(id, ExtendRequest(days)) }
    suspend fun redeem(id: Int): Account = call { api.redeem(id) }
    suspend fun forfeit(id: Int): Account = call { api.forfeit(id) }
    suspend fun sell(id: Int, price: Double, method: String): Account = call { api.sell(id, SellRequest(price, method)) }
    suspend fun credentials(id: Int, pin: String): CredentialsResponse = call { api.credentials(id, CredentialsRequest(pin)) }

    suspend fun ledger(id: Int): List<Ledger> = call { api.ledger(id) }
    suspend fun addLedger(id: Int, body: LedgerCreateRequest): Ledger = call { api.addLedger(id, body) }

    suspend fun reminders(): RemindersResponse = call { api.reminders() }
    suspend fun stats(): StatsResponse = call { api.stats() }

    /**
     * Runs on Dispatchers.IO because both the provider query and the stream reading block.
     */
    suspend fun upload(
        uri: Uri,
        onProgress: (Float) -> Unit = {},
    ): UploadResponse = withContext(Dispatchers.IO) {
        val contentResolver = context.contentResolver
        // Only JPEG, PNG and WebP are accepted, compared in lowercase. For example, IMAGE/PNG
        // becomes image/png, while image/gif or an unknown type falls back to image/jpeg.
        val mime = contentResolver.getType(uri)
            ?.lowercase()
            ?.takeIf { it in setOf("image/jpeg", "image/png", "image/webp") }
            ?: "image/jpeg"
        val metadata = contentResolver.uploadMetadata(uri)
        // The provider's name is kept only if it has a matching extension. For example, photo.heic
        // with type image/png becomes upload.png, and a name with no dot is replaced the same way.
        val fileName = metadata.displayName
            ?.takeIf { it.substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "webp") }
            ?: "upload.${when (mime) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }}"
        val knownLength = metadata.contentLength?.takeIf { it > 0 }
        // Without a positive known length, the whole stream is read once just to count it, which
        // also rejects empty or oversized images before sending.
        val actualLength = knownLength ?: contentResolver.measureImageBytes(uri)
        // The limit is checked before anything is sent.
        if (actualLength > MAX_IMAGE_BYTES) throw ApiException("图片不能超过 10MB")
        val body = ProgressRequestBody(
            resolver = contentResolver,
            uri = uri,
            mediaType = mime.toMediaType(),
            length = actualLength,
            onProgress = onProgress,
        )
        val part = MultipartBody.Part.createFormData("file", fileName, body)
        // Only the upload request itself goes through call, so errors from the steps above
        // propagate without being mapped.
        call { api.upload(part) }
    }

    /**
     * Runs block and rethrows its failures as ApiException carrying a message for the user.
     */
    private suspend fun <T> call(block: suspend () -> T): T =
        try {
            block()
        } catch (error: HttpException) {
            val body = error.response()?.errorBody()?.string().orEmpty()
            val detail = runCatching {
                // A body that is not a JSON object, or that lacks detail, throws here and is
                // caught by runCatching. A detail that is not a string, such as an array, is kept
                // as its JSON text. For example, a 404 with detail Not found gives
                // ApiException("Not found", 404).
                val element = JsonParser.parseString(body).asJsonObject.get("detail")
                if (element.isJsonPrimitive) element.asString else element.toString()
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: "请求失败（${error.code()}）"
            throw ApiException(detail, error.code())
        } catch (e: SocketTimeoutException) {
            // These handlers must come before the IOException catch. SocketTimeoutException,
            // UnknownHostException and ConnectException all extend IOException and would otherwise
            // get the generic message.
            throw ApiException("请求超时,请重试")
        } catch (e: UnknownHostException) {
            throw ApiException("无法连接服务器,请检查地址和网络")
        } catch (e: ConnectException) {
            throw ApiException("无法连接服务器,请检查地址和网络")
        } catch (e: IOException) {
            throw ApiException("网络异常,请重试")
        } catch (error: IllegalArgumentException) {
            // An IllegalArgumentException keeps its own message when it has one.
            throw ApiException(error.message ?: "输入内容不正确")
        }
}
