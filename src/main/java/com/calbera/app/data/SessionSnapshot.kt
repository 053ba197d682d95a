/*
 * Immutable session values (server base URL, token, username, PIN), each with a default.
 */
package com.calbera.app.data

data class SessionSnapshot(
    val baseUrl: String = "https://server.example/",
    val token: String = "",
    val username: String = "",
    val pin: String = "",
)
