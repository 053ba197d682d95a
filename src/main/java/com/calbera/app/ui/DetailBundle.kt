/*
 * Bundles an account with its ledger entries; the fee preview and its error text both default to
 * null, so either can be left out.
 */
package com.calbera.app.ui

import com.calbera.app.data.Account
import com.calbera.app.data.FeePreviewResponse
import com.calbera.app.data.Ledger

data class DetailBundle(
    val account: Account,
    val ledger: List<Ledger>,
    val feePreview: FeePreviewResponse? = null,
    val feePreviewError: String? = null
)
