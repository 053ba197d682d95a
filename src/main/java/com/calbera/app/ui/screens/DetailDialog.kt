package com.calbera.app.ui.screens

/**
 * The dialogs of the account detail screen.
 */
internal enum class DetailDialog {
    Extend,
    Redeem,
    Forfeit,
    Sell,
    Ledger,
}
