package com.calbera.app.ui.theme

// The credentials screen imports the same colours under these spellings.
val AppBackground = appBackground
val GoldBorder = goldBorder
val GoldSecondary = goldSecondary
val SurfaceElevated = surfaceElevated
