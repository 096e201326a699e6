/*
 * Binds the running Application and its preferences repository as app-wide singletons, so the
 * repository is always taken from the Application's dataStore rather than built separately.
 */
package tv.zalrino.hamrahvelayat.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import tv.zalrino.hamrahvelayat.Application
import tv.zalrino.hamrahvelayat.data.UserPreferencesRepository

@Module
@InstallIn(SingletonComponent::class)
object ApplicationModule {
    /**
     * The application Context is cast to this app's Application class, and the cast throws if the
     * manifest names a different application class.
     */
    @Provides
    @Singleton
    fun provideApplication(@ApplicationContext app: Context): Application =
        app as Application


    @Provides
    @Singleton
    fun provideUserPreferencesRepository(app: Application): UserPreferencesRepository =
        app.dataStore

}
