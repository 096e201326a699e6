package tv.zalrino.hamrahvelayat.utility

import android.content.Context
import android.net.ConnectivityManager

/** True when the active network is connected. */
fun checkInternetStatus(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return manager.activeNetworkInfo?.isConnected == true
}
