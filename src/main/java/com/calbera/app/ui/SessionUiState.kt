/*
 * SessionUiState is sealed, so a when over it can list all four cases without an else branch.
 */
package com.calbera.app.ui

sealed interface SessionUiState {
    data object Initializing : SessionUiState

    /**
     * Only LoggedOut carries a baseUrl, and it has no default; username defaults to an empty
     * string.
     */
    data class LoggedOut(
        val baseUrl: String,
        val username: String = "",
        val isLoading: Boolean = false,
        val errorMessage: String? = null
    ) : SessionUiState

    data class PinRequired(
        val username: String,
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null
    ) : SessionUiState

    /**
     * Authenticated keeps just the username, with no loading or error fields.
     */
    data class Authenticated(val username: String) : SessionUiState
}
