/*
 * All fields have defaults, so IntakeActionState() gives zero uploading, null progress and error,
 * and both flags false.
 */
package com.calbera.app.ui

data class IntakeActionState(
    val uploading: Int = 0,
    val uploadProgress: Float? = null,
    val error: String? = null,
    val previewing: Boolean = false,
    val saving: Boolean = false
)
