package app.passport

/** Told when the network is back. */
interface NetworkListener {
    fun onAvailable()
}
