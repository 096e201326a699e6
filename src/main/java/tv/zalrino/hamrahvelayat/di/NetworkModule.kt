/*
 * Builds one Retrofit-backed IUserPreferencesService for the whole app. An OkHttp client with a
 * single response interceptor is handed to Retrofit together with a Gson converter. Retrofit then
 * generates the interface implementation from its annotations.
 */
package tv.zalrino.hamrahvelayat.di

import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import tv.zalrino.hamrahvelayat.network.IUserPreferencesService

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideUserPreferenceService(): IUserPreferencesService {
        val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val response = chain.proceed(chain.request())
                    when (response.code()) {
                        500 -> {}
                        404 -> {}
                    }
                    return response
                }
            })
            .build()

        // Gson maps each JSON body onto the suspend function's return type. Relative endpoint
        // paths resolve against the base URL, which Retrofit rejects unless it ends in a slash.
        return Retrofit.Builder()
            .baseUrl("https://applink.tvchannel.example/")
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .client(client)
            .build()
            .create(IUserPreferencesService::class.java)
    }
}
