/*
 * Fee breakdown for one account, splitting elapsed days and fees into normal and overdue parts
 * with a total.
 */
package com.calbera.app.data

data class FeePreviewResponse(
    val accountId: Int,
    val asOf: String,
    val elapsedDays: Int,
    val normalDays: Int,
    val overdueDays: Int,
    val dailyFee: Double,
    val overdueDailyFee: Double,
    val normalFee: Double,
    val overdueFee: Double,
    val totalFee: Double,
)
