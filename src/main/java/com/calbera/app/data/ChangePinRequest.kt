/*
 * Body for changePin; oldPin is optional and defaults to null.
 */
package com.calbera.app.data

data class ChangePinRequest(
    val pin: String,
    val oldPin: String? = null
)
