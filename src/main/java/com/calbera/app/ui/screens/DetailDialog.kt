package com.calbera.app.ui.screens

/**
 * Private, so only code in this file can use these values.
 */
internal enum class DetailDialog {
    Extend,
    Redeem,
    Forfeit,
    Sell,
    Ledger,
}
