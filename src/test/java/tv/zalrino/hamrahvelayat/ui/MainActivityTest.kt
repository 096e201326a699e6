package tv.zalrino.hamrahvelayat.ui

import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewRootImpl
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.zalrino.hamrahvelayat.Application
import tv.zalrino.hamrahvelayat.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var main: MainActivity

    @Before
    fun openWithStoredLinks() {
        val app = RuntimeEnvironment.getApplication() as Application
        runBlocking { app.dataStore.saveToDataStore(stored) }
        main = controller.setup().get()
        // Robolectric's window session leaves the window hidden; show it as the window manager would.
        (main.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        shadowOf(getMainLooper()).idle()
        waitFor(main) { main.findViewById<View>(R.id.eita).hasOnClickListeners() }
    }

    private fun click(id: Int): Intent? {
        main.findViewById<View>(id).performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun linkButtonsViewTheirStoredUrls() {
        val telegram = click(R.id.telegram)!!
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals(stored.telegramUrl, telegram.dataString)
        assertEquals(stored.eitaaUrl, click(R.id.eita)!!.dataString)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(null, click(R.id.youtube))
        assertNotNull(ShadowToast.getLatestToast())
    }

    @Test
    fun focusedButtonPlaysAndTheOneLeftPauses() {
        val play = main.findViewById<LottieAnimationView>(R.id.play)
        val telegram = main.findViewById<LottieAnimationView>(R.id.telegram)
        waitFor(main) { play.composition != null && telegram.composition != null }
        controller.pause().resume()
        assertTrue(play.isFocused && play.isAnimating)
        telegram.requestFocus()
        assertTrue(telegram.isAnimating)
        assertFalse(play.isAnimating)
    }

    @Test
    fun playButtonPlaysTheLiveStream() {
        val intent = click(R.id.play)!!
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().player!!
        assertEquals(stored.farsiUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
    }
}
