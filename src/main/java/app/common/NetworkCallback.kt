package app.common

import android.net.ConnectivityManager
import android.net.Network

/** Passes the system's network changes to the no-internet dialog. */
internal class NetworkCallback(private val dialog: NoInternetDialog) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) = dialog.onNetworkAvailable()

    override fun onLost(network: Network) = dialog.onNetworkLost()
}
