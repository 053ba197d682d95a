/*
 * Reply of credentials: login name and password, with an optional bound phone and email.
 */
package com.calbera.app.data

data class CredentialsResponse(
    val loginUsername: String,
    val loginPassword: String,
    val boundPhone: String?,
    val boundEmail: String?
)
