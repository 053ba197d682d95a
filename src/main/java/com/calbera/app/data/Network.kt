package com.calbera.app.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Maps camelCase fields to snake_case JSON keys and keeps nulls in the output.
val apiGson: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .serializeNulls()
    .create()

// Falls back to the default server, adds a scheme and trailing slash when missing, then validates the result.
fun normalizeBaseUrl(input: String): String {
    var value = input.trim()
    if (value.isBlank()) {
        // A blank input returns the default server directly.
        return "https://api.example/"
    }
    if (!value.startsWith("http://", ignoreCase = true) && !value.startsWith("https://", ignoreCase = true)) {
        // Bare hosts get plain http, not https.
        value = "http://$value"
    }
    if (!value.endsWith("/")) {
        value += "/"
    }
    // Rejects a result OkHttp cannot parse, such as one with an invalid host.
    if (value.toHttpUrlOrNull() == null) {
        throw IllegalArgumentException("服务器地址格式不正确")
    }
    return value
}

fun absoluteMediaUrl(baseUrl: String, path: String): String {
    return if (!path.startsWith("http://") && !path.startsWith("https://")) {
        normalizeBaseUrl(baseUrl).removeSuffix("/") + "/" + path.removePrefix("/")
    } else {
        path
    }
}
