/*
 * Groups usage counts for today, the week and all time into three buckets.
 */
package com.calbera.app.data

data class ValuationUsageResponse(
    val today: UsageBucket,
    val week: UsageBucket,
    val total: UsageBucket
)
