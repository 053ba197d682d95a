/*
 * Bundles the loading flag, optional data, error text and status message for one asynchronous
 * load.
 */
package com.calbera.app.ui

data class AsyncData<T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null,
    val statusMessage: String? = null,
)
