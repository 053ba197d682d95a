package com.calbera.app.data

/** The screens name the app's loading/data/error holder Resource too. */
typealias Resource<T> = com.calbera.app.ui.AsyncData<T>
