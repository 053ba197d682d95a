package com.calbera.app.data

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {

    /**
     * With the default provider the token is empty, so no Authorization header is sent.
     */
    fun createClient(tokenProvider: () -> String = { "" }): OkHttpClient {
        val httpLog = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            // Long read timeout so slow server-side work can finish.
            .readTimeout(150, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            // Auth header added per-request so it always reflects the current token. A 401 emits a process-wide
            // unauthorized signal, but only when a token was actually sent.
            .addInterceptor { chain ->
                val token = tokenProvider()
                val req = chain.request().newBuilder().apply {
                    if (token.isNotBlank()) header("Authorization", "Bearer $token")
                }.build()
                // A 401 is still returned to the caller; the emitted signal is only a side effect.
                val resp = chain.proceed(req)
                if (resp.code == 401 && token.isNotBlank()) UnauthorizedEvents.events.tryEmit(Unit)
                resp
            }
            .addInterceptor(httpLog)
            .build()
    }

    /**
     * Each call builds its own client, bound to the given token provider.
     */
    fun create(baseUrl: String, tokenProvider: () -> String = { "" }): ApiService =
        Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(baseUrl))
            .client(createClient(tokenProvider))
            .addConverterFactory(GsonConverterFactory.create(apiGson))
            .build()
            .create(ApiService::class.java)
}
