/*
 * Holds a field name, its raw Double value and an Int max, each with a default.
 */
package com.calbera.app.data

data class ClampedField(
    val field: String = "",
    val rawValue: Double = 0.0,
    val max: Int = 0
)
