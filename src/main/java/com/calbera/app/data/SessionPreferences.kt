/*
 * Stores login session fields, a PIN, notified reminder keys and prompted update version codes in
 * one preferences DataStore named session. The two flows read that store and swap an IOException
 * for empty preferences, so defaults apply instead of failing. The suspend functions write through
 * edit, one atomic transaction per call. Collectors of the flows see each write, while
 * readNotifiedKeys takes a single snapshot.
 */
package com.calbera.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The top-level delegate gives every SessionPreferences instance the same store for this name.
 */
val Context.dataStore by preferencesDataStore(name = "session")

class SessionPreferences(private val context: Context) {
    private object Keys {
        val baseUrl = stringPreferencesKey("base_url")
        val token = stringPreferencesKey("access_token")
        val username = stringPreferencesKey("username")
        val pin = stringPreferencesKey("personal_pin")
        val notified = stringPreferencesKey("notified_reminders")
        val promptedUpdateVersions = stringSetPreferencesKey("prompted_update_versions")
    }

    val session: Flow<SessionSnapshot> = context.dataStore.data
        .catch {
            // Only read failures become empty preferences; any other exception still reaches the
            // collector.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .map { preferences ->
            SessionSnapshot(
                baseUrl = preferences[Keys.baseUrl] ?: "https://app.example/",
                token = preferences[Keys.token] ?: "",
                username = preferences[Keys.username] ?: "",
                pin = preferences[Keys.pin] ?: ""
            )
        }

    // Version codes are stored as strings; entries that don't parse are dropped, so {"12","x"}
    // yields {12}.
    val promptedUpdateVersions: Flow<Set<Int>> = context.dataStore.data
        .catch {
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .map { preferences ->
            preferences[Keys.promptedUpdateVersions].orEmpty()
                .mapNotNull { it.toIntOrNull() }
                .toSet()
        }

    suspend fun saveLogin(baseUrl: String, token: String, username: String) {
        context.dataStore.edit { preferences ->
            preferences[Keys.baseUrl] = normalizeBaseUrl(baseUrl)
            preferences[Keys.token] = token
            preferences[Keys.username] = username
        }
    }

    suspend fun saveBaseUrl(baseUrl: String) {
        context.dataStore.edit { preferences ->
            preferences[Keys.baseUrl] = normalizeBaseUrl(baseUrl)
        }
    }

    suspend fun savePin(pin: String) {
        context.dataStore.edit { preferences -> preferences[Keys.pin] = pin }
    }

    // Base URL and username are kept; only the token and PIN are removed.
    suspend fun clearLogin() {
        context.dataStore.edit { preferences ->
            preferences.remove(Keys.token)
            preferences.remove(Keys.pin)
        }
    }

    // Keys are stored as one '|'-joined string; blank segments are dropped, so a missing or empty
    // value yields an empty set.
    suspend fun readNotifiedKeys(): Set<String> {
        return context.dataStore.data.first()[Keys.notified]
            ?.split('|')
            ?.filter { it.isNotBlank() }
            ?.toSet()
            .orEmpty()
    }

    // Replaces the stored value, keeping only the last 200 keys in the set's iteration order: with
    // 250 keys, the first 50 are lost.
    suspend fun saveNotifiedKeys(keys: Set<String>) {
        context.dataStore.edit { preferences ->
            preferences[Keys.notified] = keys.toList().takeLast(200).joinToString("|")
        }
    }

    // The code is added to the existing set within one edit, so repeating a code leaves one entry.
    suspend fun markUpdateVersionPrompted(versionCode: Int) {
        context.dataStore.edit { preferences ->
            preferences[Keys.promptedUpdateVersions] =
                preferences[Keys.promptedUpdateVersions].orEmpty() + versionCode.toString()
        }
    }
}
