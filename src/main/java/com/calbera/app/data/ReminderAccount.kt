/*
 * Describes one account with a due date; counterparty name, phone and loan amount may be null.
 */
package com.calbera.app.data

data class ReminderAccount(
    val id: Int,
    val accountNo: String,
    val gameId: Int,
    val gameName: String,
    val loginUsername: String,
    val counterpartyName: String?,
    val counterpartyPhone: String?,
    val dueDate: String,
    val loanAmount: Double?,
    val status: String
)
