/*
 * Plays the URIs carried in the launching intent. onCreate builds an ExoPlayer, attaches it to the
 * layout's player view, loads the items, starts playback, and onDestroy releases it.
 */
package tv.zalrino.hamrahvelayat.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import tv.zalrino.hamrahvelayat.R
import tv.zalrino.hamrahvelayat.ui.exoplayer.IntentUtil

/** Plays the media items that IntentUtil put into its intent. */
class PlayerActivity : AppCompatActivity() {
    /**
     * This is public so tests can inspect it. It is null until onCreate runs, and after onDestroy
     * it still points to the released player.
     */
    var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        player = ExoPlayer.Builder(this).build().apply {
            findViewById<StyledPlayerView>(R.id.player_view).player = this
            setMediaItems(IntentUtil.createMediaItemsFromIntent(intent))
            // This is set before prepare, so playback starts once enough of the first item is
            // ready, with no separate play call.
            playWhenReady = true
            prepare()
        }
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }
}
