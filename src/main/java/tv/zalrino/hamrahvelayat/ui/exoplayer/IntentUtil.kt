/*
 * Passes media items between activities as a string-array extra of their URIs. Only the URI
 * survives, and plain items are rebuilt from it on arrival.
 */
package tv.zalrino.hamrahvelayat.ui.exoplayer

import android.content.Intent
import com.google.android.exoplayer2.MediaItem

/** Carries media items to PlayerActivity as their URIs. */
object IntentUtil {
    private const val URIS = "uris"

    fun addToIntent(mediaItems: List<MediaItem>, intent: Intent) {
        // Every item needs a URI; otherwise localConfiguration is null and the !! throws.
        intent.putExtra(URIS, mediaItems.map { it.localConfiguration!!.uri.toString() }.toTypedArray())
    }

    fun createMediaItemsFromIntent(intent: Intent): List<MediaItem> =
        intent.getStringArrayExtra(URIS).orEmpty().map { MediaItem.fromUri(it) }
}
