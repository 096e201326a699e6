/*
 * Robolectric tests for the splash, main and player screens. SplashActivityTest makes a
 * MockWebServer act as the HTTPS proxy, so queued responses answer the splash's link request, and
 * checks saving, first-run detection and its dialogs. MainActivityTest saves the shared stored
 * preferences before launching MainActivity, then checks its link buttons, focus animations and
 * playback in PlayerActivity. waitFor is used wherever the screens finish their work
 * asynchronously.
 */
package tv.zalrino.hamrahvelayat.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewRootImpl
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import java.io.File
import java.security.KeyStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.zalrino.hamrahvelayat.Application
import tv.zalrino.hamrahvelayat.R
import tv.zalrino.hamrahvelayat.data.UserPreferences

/**
 * All twelve values are distinct, so a field swapped in parsing or storage breaks equality.
 * Telegram, Eitaa and farsiUrl look like real URLs because tests open or play them.
 */
val stored = UserPreferences("http://live.tvchannel.example/fa.m3u8", "ar", "ha", "rubika", "whatsapp",
    "https://t.me/channel", "tel", "youtube", "https://eitaa.com/channel", "soroosh", "instagram", "aparat")

/** Runs the main looper, draws [activity] (MotionLayout moves only while drawn) and waits for [done]. */
fun waitFor(activity: android.app.Activity, done: () -> Boolean) {
    val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
    // The loop gives up after 200 rounds, which is 20 s of looper time and at least 4 s of real
    // sleep. The real sleep lets work on other threads, such as the network call, finish.
    repeat(200) {
        // The condition is checked before idling, so a condition that is already true returns at
        // once.
        if (done()) return
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        activity.window.decorView.draw(Canvas(bitmap))
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val server = MockWebServer()
    private val app: Application = RuntimeEnvironment.getApplication() as Application

    @Before
    fun pointAtServer() {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("applink.tvchannel.example").build()
        // Passing true makes the server first act as an HTTP CONNECT proxy and then speak TLS with
        // this certificate inside the tunnel.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
        // This response answers the CONNECT and upgrades the socket. It is queued first, so bodies
        // queued later by answer reach the app's real request.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        // The default trust store is replaced by one holding only this self-signed certificate, so
        // the client accepts the mock server.
        val trust = File.createTempFile("trust", ".jks")
        KeyStore.getInstance("JKS").apply { load(null); setCertificateEntry("c", cert.certificate()) }
            .store(trust.outputStream(), CharArray(0))
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        server.start()
        // The proxy can be set only after start, because the port is assigned then.
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
    }

    @After
    fun stopServer() {
        // The proxy settings are cleared so they don't reach later tests in the same JVM.
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
        server.shutdown()
    }

    /**
     * Serialises with Gson's field names, the same shape the splash decodes.
     */
    private fun answer(preferences: UserPreferences) = server.enqueue(MockResponse().setBody(Gson().toJson(preferences)))

    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Null until some dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun button(which: Int) = dialog()!!.getButton(which)

    private fun saved() = runBlocking { app.dataStore.getFromDataStore().first() }

    private fun firstRun() = runBlocking { app.dataStore.isFirstRun().first() }

    /**
     * Pops the next started activity; the !! fails if none was started.
     */
    private fun started(splash: SplashActivity) = shadowOf(splash).nextStartedActivity.component!!.className

    @Test
    fun launchStoresLinksAndOpensMainActivity() {
        answer(stored)
        // Precondition: nothing has been saved yet.
        assertTrue(firstRun())
        val splash = launch()
        waitFor(splash) { splash.isFinishing }
        // The first request is the tunnel CONNECT, which proves the app reached
        // applink.tvchannel.example over HTTPS through the proxy.
        assertEquals("CONNECT applink.tvchannel.example:443 HTTP/1.1", server.takeRequest().requestLine)
        assertTrue(splash.finished)
        assertEquals(MainActivity::class.java.name, started(splash))
        // Round trip: the stored values equal the JSON that was sent.
        assertEquals(stored, saved())
        assertFalse(firstRun())
    }

    @Test
    fun noInternetOffersRetryAndExit() {
        // With no active network info, checkInternetStatus returns false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        answer(stored)
        val splash = launch()
        val first = dialog()!!
        assertEquals("اینترنت قطع است", first.findViewById<TextView>(android.R.id.message)!!.text.toString())
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        // Retry must show a fresh dialog, which shows the check ran again.
        assertNotSame(first, dialog())
        button(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun emptyFarsiUrlOnFirstRunOffersRetry() {
        repeat(2) { answer(stored.copy(farsiUrl = "")) }
        val splash = launch()
        waitFor(splash) { dialog() != null }
        assertEquals("سعی دوباره", button(AlertDialog.BUTTON_POSITIVE).text)
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        // The count is 3: the CONNECT plus two link fetches over the same tunnel, one for each
        // queued empty-farsiUrl body.
        waitFor(splash) { server.requestCount == 3 }
        // Nothing was saved, because a first-run response with an empty farsiUrl is rejected.
        assertTrue(firstRun())
    }

    @Test
    fun emptyFarsiUrlOnLaterRunCanBeIgnored() {
        // Saving first makes this a later run.
        runBlocking { app.dataStore.saveToDataStore(stored) }
        // telegramUrl also changes, so the final equality shows the whole response was ignored,
        // not just farsiUrl.
        answer(stored.copy(farsiUrl = "", telegramUrl = "changed"))
        val splash = launch()
        waitFor(splash) { dialog() != null }
        assertEquals("نادیده گرفتن", button(AlertDialog.BUTTON_POSITIVE).text)
        button(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(splash) { splash.isFinishing }
        assertEquals(MainActivity::class.java.name, started(splash))
        assertEquals(stored, saved())
    }

    @Test
    fun serverErrorShowsToastAndOffersRetry() {
        server.enqueue(MockResponse().setResponseCode(500))
        val splash = launch()
        waitFor(splash) { dialog() != null }
        assertEquals("خطا لطفا بعدا سعی کنید!", ShadowToast.getTextOfLatestToast())
        assertEquals("سعی دوباره", button(AlertDialog.BUTTON_POSITIVE).text)
        // The splash stays open so the user can retry.
        assertFalse(splash.isFinishing)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The controller is kept so a test can drive pause and resume.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var main: MainActivity

    @Before
    fun openWithStoredLinks() {
        val app = RuntimeEnvironment.getApplication() as Application
        // Saving before setup means MainActivity finds the links as soon as it is created.
        runBlocking { app.dataStore.saveToDataStore(stored) }
        main = controller.setup().get()
        // Robolectric's window session leaves the window hidden; show it as the window manager would.
        (main.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
        shadowOf(getMainLooper()).idle()
        // Click listeners are attached asynchronously; the eita button's listener marks setup as
        // done.
        waitFor(main) { main.findViewById<View>(R.id.eita).hasOnClickListeners() }
    }

    private fun click(id: Int): Intent? {
        main.findViewById<View>(id).performClick()
        // Returns null when the click started no activity.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun linkButtonsViewTheirStoredUrls() {
        val telegram = click(R.id.telegram)!!
        assertEquals(Intent.ACTION_VIEW, telegram.action)
        assertEquals(stored.telegramUrl, telegram.dataString)
        assertEquals(stored.eitaaUrl, click(R.id.eita)!!.dataString)
        // From here on, an intent that nothing resolves throws ActivityNotFoundException instead
        // of being recorded. The youtube value resolves to nothing, so the result is no started
        // activity and a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals(null, click(R.id.youtube))
        assertNotNull(ShadowToast.getLatestToast())
    }

    @Test
    fun focusedButtonPlaysAndTheOneLeftPauses() {
        val play = main.findViewById<LottieAnimationView>(R.id.play)
        val telegram = main.findViewById<LottieAnimationView>(R.id.telegram)
        // Lottie can animate only after its composition has loaded.
        waitFor(main) { play.composition != null && telegram.composition != null }
        // The play button is expected to be focused and animating after a pause/resume cycle.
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
        // The play button's own intent is fed into PlayerActivity, which tests the IntentUtil
        // round trip end to end.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().player!!
        // The live stream is the stored farsiUrl.
        assertEquals(stored.farsiUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
    }
}
