package app.passport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FetchLocationCoroutine(
    private val repository: SessionData,
    private val block: (String?, String?) -> Unit
) {
    suspend fun fetch() {
        val (address1, address2) = SessionData.getNetworkAddresses(repository)
        withContext(Dispatchers.Main) {
            CallbackDispatcher(block, address1, address2)()
        }
    }
}
