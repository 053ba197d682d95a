package com.calbera.app.data

/** An API failure with a human-readable [message] and an optional [code]. */
class ApiException(message: String, val code: Int? = null) : Exception(message)
