/*
 * Keeps twelve link and phone-number settings as string entries in one DataStore file.
 * saveToDataStore writes all twelve in a single edit. getFromDataStore turns each emitted snapshot
 * into a UserPreferences, using "" for any key that is absent. isFirstRun only tests for the first
 * key. Values are paired with keys by position, so the key list, the save list and the constructor
 * arguments must stay in the same order.
 */
package tv.zalrino.hamrahvelayat.data

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The twelve UserPreferences values in Jetpack DataStore; Application makes the one instance. */
class UserPreferencesRepository(context: Context) {
    private val dataStore = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile("user_preferences")
    }
    /**
     * The order is binding: index 0 is farsiUrl and index 11 is aparatUrl, both here and in v[0]
     * to v[11] below. If the lists differ in length, zip silently drops the extra values.
     */
    private val keys = listOf(
        "farsiUrl", "arabicUrl", "hausaUrl", "rubikaUrl", "whatsappUrl", "telegramUrl", "telephoneNumber",
        "youtubeUrl", "eitaaUrl", "sorooshUrl", "instagramUrl", "aparatUrl",
    ).map { stringPreferencesKey(it) }

    suspend fun saveToDataStore(userPreferences: UserPreferences) {
        val values = with(userPreferences) {
            listOf(
                farsiUrl, arabicUrl, hausaUrl, rubikaUrl, whatsappUrl, telegramUrl, telephoneNumber,
                youtubeUrl, eitaaUrl, sorooshUrl, instagramUrl, aparatUrl,
            )
        }
        // A single edit call commits all twelve writes as one transaction, so a reader never sees
        // a half-saved set.
        dataStore.edit { preferences -> keys.zip(values).forEach { (key, value) -> preferences[key] = value } }
    }

    fun getFromDataStore(): Flow<UserPreferences> = dataStore.data.map { preferences ->
        val v = keys.map { preferences[it] ?: "" }
        UserPreferences(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11])
    }

    /** Each save stores every key, so a first run is one with none stored. */
    fun isFirstRun(): Flow<Boolean> = dataStore.data.map { keys[0] !in it }
}
