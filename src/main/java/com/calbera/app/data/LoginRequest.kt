package com.calbera.app.data

data class LoginRequest(
    val username: String,
    val password: String
)
