/*
 * Groups reminder accounts into three lists: due today, due soon and overdue.
 */
package com.calbera.app.data

data class RemindersResponse(
    val dueToday: List<ReminderAccount>,
    val dueSoon: List<ReminderAccount>,
    val overdue: List<ReminderAccount>
)
