/*
 * Declares the one remote call that fetches and decodes user preferences.
 */
package tv.zalrino.hamrahvelayat.network

import retrofit2.http.GET
import tv.zalrino.hamrahvelayat.data.UserPreferences

interface IUserPreferencesService {
    @GET("//applink.tvchannel.example/vtv.json")
    suspend fun userPreferences(): UserPreferences
}
