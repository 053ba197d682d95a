package com.calbera.app.data

data class MessageResponse(
    val message: String
)
