/*
 * Body for extend, giving the number of days as an Int.
 */
package com.calbera.app.data

data class ExtendRequest(
    val days: Int
)
