/*
 * Enumerates nine field identifiers; declaration order fixes each ordinal.
 */
package com.calbera.app.ui.screens

internal enum class IntakeField {
    GAME, APPRAISED_VALUE, CHECKLIST, REGION, USERNAME, PASSWORD, DUE_DATE, BUY_PRICE, FEES,
}
