/*
 * Aggregate figures with no defaults: pawn total, inventory and due-today counts, plus monthly
 * income, cost and profit amounts.
 */
package com.calbera.app.data

data class StatsResponse(
    val pawnTotal: Double,
    val monthlyFeeIncome: Double,
    val inventoryCount: Int,
    val monthlyProfit: Double,
    val dueTodayCount: Int,
    val monthlyBuyCost: Double,
    val monthlySellIncome: Double,
    val monthlyPawnIncome: Double,
    val monthlyLoanCost: Double,
)
