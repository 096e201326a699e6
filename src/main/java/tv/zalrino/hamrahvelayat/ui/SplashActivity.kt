/*
 * Runs a splash screen that checks connectivity, fetches user preferences from a remote service,
 * and opens MainActivity once the MotionLayout animation is done. onCreate starts the connectivity
 * check and the fetch one after the other without waiting. The fetch result, or an empty
 * UserPreferences after any exception, goes to onResult. onResult uses farsiUrl and the stored
 * first-run flag to decide whether to save and continue, offer a retry or offer skipping. The
 * transition listener sets finished, and goToMainActivity polls that flag before navigating.
 */
package tv.zalrino.hamrahvelayat.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.zalrino.hamrahvelayat.Application
import tv.zalrino.hamrahvelayat.R
import tv.zalrino.hamrahvelayat.data.UserPreferences
import tv.zalrino.hamrahvelayat.network.IUserPreferencesService
import tv.zalrino.hamrahvelayat.utility.checkInternetStatus
import javax.inject.Inject

@AndroidEntryPoint(AppCompatActivity::class)
class SplashActivity : Hilt_SplashActivity() {
    private var motionLayout: MotionLayout? = null
    /**
     * Only the transition listener sets this to true, and goToMainActivity waits on it, so
     * navigation depends on the animation completing.
     */
    var finished = false

    @Inject
    lateinit var userPreferencesService: IUserPreferencesService

    @Inject
    lateinit var app: Application

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        fixStatusBarColor()
        setupLayouts()
        // This check does not block the fetch below, so a no-connection alert and a server-error
        // alert may both appear.
        checkInternetConnection()
        updateUserPreferences()
    }

    fun checkInternetConnection() {
        // On retry the method calls itself again, which shows a new alert each time the check
        // still fails.
        if (!checkInternetStatus(app)) displayAlert(
            "اینترنت قطع است",
            "سعی مجدد",
            "خروج",
            { checkInternetConnection() },
            { finish() }
        )
    }

    fun updateUserPreferences() {
        lifecycleScope.launch {
            try {
                onResult(userPreferencesService.userPreferences())
            } catch (cause: Exception) {
                Toast.makeText(
                    this@SplashActivity,
                    "خطا لطفا بعدا سعی کنید!",
                    Toast.LENGTH_LONG
                ).show()
                // Handled as an empty answer: retry, or skip on a later run.
                onResult(UserPreferences("", "", "", "", "", "", "", "", "", "", "", ""))
            }
        }
    }

    fun goToMainActivity() {
        lifecycleScope.launch {
            // Wait until the splash animation has completed
            while (!finished) {
                // Polls every 300 ms inside lifecycleScope, so the wait is cancelled along with
                // the activity if it is destroyed first.
                delay(300L)
            }
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        }
    }

    suspend fun onResult(result: UserPreferences) {
        // Takes only the first value emitted by the stored first-run flow.
        val isFirstRun = app.dataStore.isFirstRun().first()

        // An empty farsiUrl is treated as a failed fetch. On a first run nothing has been saved
        // yet to fall back on, so the alert offers only retry or exit.
        if (result.farsiUrl.isEmpty() && isFirstRun) {
            displayAlert(
                "خطا در برقراری ارتباط با سرور",
                "سعی دوباره",
                "خروج",
                { updateUserPreferences() },
                { finish() }
            )
        } else {
            if (result.farsiUrl.isEmpty() && !isFirstRun) {
                // On later runs the user can skip and open MainActivity with the preferences saved
                // earlier, and the empty result is not stored.
                displayAlert(
                    "خطا در برقراری ارتباط با سرور",
                    "نادیده گرفتن",
                    "خروج",
                    { goToMainActivity() },
                    { finish() }
                )
            } else {
                // Only a result with a non-empty farsiUrl reaches this point and gets saved.
                app.dataStore.saveToDataStore(result)
                goToMainActivity()
            }
        }
    }

    private fun fixStatusBarColor() {
        window.apply {
            // Clears the translucent flag and lets the window draw bar backgrounds so that
            // statusBarColor is applied.
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.WHITE
        }
    }

    private fun setupLayouts() {
        motionLayout = findViewById<MotionLayout>(R.id.motion_layout)
        motionLayout!!.setTransitionListener(object : MotionLayout.TransitionListener {
            override fun onTransitionStarted(motionLayout: MotionLayout, startId: Int, endId: Int) = Unit
            override fun onTransitionChange(motionLayout: MotionLayout, startId: Int, endId: Int, progress: Float) = Unit
            override fun onTransitionCompleted(motionLayout: MotionLayout, currentId: Int) {
                // This runs for any completed transition, whatever currentId it ends on.
                finished = true
            }

            override fun onTransitionTrigger(motionLayout: MotionLayout, triggerId: Int, positive: Boolean, progress: Float) =
                Unit

        })
    }

    private fun displayAlert(
        message: String,
        okTitle: String,
        cancelTitle: String,
        onOk: () -> Unit,
        onCancel: () -> Unit
    ) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setInverseBackgroundForced(true)
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(okTitle) { dialog, _ ->
                onOk()
                dialog.cancel()
            }
            .setNegativeButton(cancelTitle) { dialog, _ ->
                onCancel()
                dialog.cancel()
            }
        builder.create().show()
    }
}
