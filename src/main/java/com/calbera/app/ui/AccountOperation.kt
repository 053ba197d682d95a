/*
 * Awaits block, discarding its Account, then calls loadDetail(id); if block throws, loadDetail is
 * skipped.
 */
package com.calbera.app.ui

import com.calbera.app.data.Account

private class AccountOperation(
    private val block: suspend () -> Account,
    private val model: AppViewModel,
    private val id: Int,
) {
    suspend fun run() {
        block()
        model.loadDetail(id)
    }
}
