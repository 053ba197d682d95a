/*
 * Login result with the access token, its type, an expiry in days, the needPin flag and the user's
 * id and name.
 */
package com.calbera.app.data

data class LoginResponse(
    val accessToken: String,
    val tokenType: String,
    val expiresInDays: Int,
    val needPin: Boolean,
    val userId: Int,
    val username: String
)
