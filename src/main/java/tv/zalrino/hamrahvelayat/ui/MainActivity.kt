/*
 * Shows a launcher screen whose buttons open the stream player or external links. Focus changes
 * start and pause Lottie animations, and onResume focuses the play button. Once the first stored
 * preferences arrive, each button gets a handler that either starts PlayerActivity or fires a view
 * intent.
 */
package tv.zalrino.hamrahvelayat.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.google.android.exoplayer2.MediaItem
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.zalrino.hamrahvelayat.Application
import tv.zalrino.hamrahvelayat.R
import tv.zalrino.hamrahvelayat.ui.exoplayer.IntentUtil

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var app: Application

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The view gaining focus starts its animation and the view losing focus pauses its own.
        window.decorView.rootView.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (newFocus is LottieAnimationView) {
                newFocus.playAnimation()
            }
            if (oldFocus is LottieAnimationView) {
                oldFocus.pauseAnimation()
            }
        }


        // Handlers are attached only after the data store's first emission arrives, so taps before
        // then do nothing. Because first() stops collecting, later preference changes don't reach
        // these handlers.
        lifecycleScope.launch {
            val userPreferences = app.dataStore.getFromDataStore().first()
            addOnClickListener<View>(R.id.play) { userPreferences.farsiUrl.launchPlayer() }
            addOnClickListener<View>(R.id.youtube) { userPreferences.youtubeUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.telegram) { userPreferences.telegramUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.instagram) { userPreferences.instagramUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.rubika) { userPreferences.rubikaUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.whatsapp) { userPreferences.whatsappUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.aparat) { userPreferences.aparatUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.soroosh) { userPreferences.sorooshUrl.viewUrlIntent() }
            addOnClickListener<View>(R.id.eita) { userPreferences.eitaaUrl.viewUrlIntent() }
        }

    }

    override fun onResume() {
        super.onResume()
        // Calling playAnimation directly also covers the case where the play button already held
        // focus, when no focus change fires.
        findViewById<LottieAnimationView>(R.id.play).requestFocus()
        findViewById<LottieAnimationView>(R.id.play).playAnimation()

    }

    /**
     * The receiver is the URL and this@MainActivity supplies the Context. The one-item list is
     * packed into the intent for PlayerActivity.
     */
    fun String.launchPlayer() {
        val intent = Intent(this@MainActivity, PlayerActivity::class.java)
        val mediaItems: MutableList<MediaItem> = ArrayList()
        mediaItems.add(
            MediaItem.fromUri(this)
        )
        IntentUtil.addToIntent(mediaItems, intent)
        startActivity(intent)

    }


    private fun <T : View> addOnClickListener(id: Int, callback: () -> Unit): T =
        findViewById<T>(id).apply {
            setOnClickListener { callback() }
        }

    /**
     * Any failure, such as no installed app handling the URI, is caught and shown as a long toast
     * instead of crashing.
     */
    fun String.viewUrlIntent() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this@MainActivity, "\u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u06cc\u0634 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f!", Toast.LENGTH_LONG)
                .show()
        }
    }

}
