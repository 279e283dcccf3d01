/*
 * Looks up the device's IPv4 and IPv6 addresses in a suspend call, then hands both to the callback
 * on the main dispatcher.
 */
package app.passport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchIpAddressesCoroutine(
    private val session: SessionData,
    private val block: (String?, String?) -> Unit
) {
    suspend fun fetch() {
        val (ipv4Address, ipv6Address) = SessionData.getNetworkAddresses(session)
        withContext(Dispatchers.Main) {
            CallbackDispatcher(block, ipv4Address, ipv6Address)()
        }
    }
}
