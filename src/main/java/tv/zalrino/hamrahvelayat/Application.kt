/*
 * Hilt application class that builds the preferences repository once when the process starts.
 */
package tv.zalrino.hamrahvelayat

import dagger.hilt.android.HiltAndroidApp
import tv.zalrino.hamrahvelayat.data.UserPreferencesRepository

@HiltAndroidApp(android.app.Application::class)
class Application : Hilt_Application() {
    /**
     * Reading it before onCreate runs throws UninitializedPropertyAccessException.
     */
    lateinit var dataStore: UserPreferencesRepository

    override fun onCreate() {
        super.onCreate()
        dataStore = UserPreferencesRepository(this)
    }
}
