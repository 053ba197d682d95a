/*
 * Single-field body that credentials posts, holding just the PIN string.
 */
package com.calbera.app.data

data class CredentialsRequest(
    val pin: String
)
