/*
 * Asks for permissions on the main thread, handing the outcome to a LocationPermissionHandler
 * built around a fresh ScanSession, so the submission restarts from the location step.
 */
package app.scan.observers

import app.common.PermissionHelper
import app.passport.LocationPermissionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity

/** Back on a session after another screen: submits again, starting from the location. */
class SessionBlock(private val activity: SkipNfcLiveNessActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The caller is suspended until the request has been issued on the main thread, whichever
        // dispatcher it runs on.
        withContext(Dispatchers.Main) {
            PermissionHelper.requestPermissions(
                activity,
                LocationPermissionHandler(activity, ScanSession(activity))
            )
        }
    }
}
