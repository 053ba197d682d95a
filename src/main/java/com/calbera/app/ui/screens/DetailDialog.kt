package com.calbera.app.ui.screens

/**
 * Private, so only code in this file can use these values.
 */
private enum class DetailDialog {
    Extend,
    Redeem,
    Forfeit,
    Sell,
    Ledger,
}
