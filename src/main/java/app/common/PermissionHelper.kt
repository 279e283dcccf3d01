/*
 * Requests camera and fine location together through PermissionX. The library calls the explain
 * hook for denials that merit a rationale, the forward hook for permanent denials, and then the
 * final result callback. Each lambda routes to a helper here: two show fixed English dialogs, and
 * the third hands the outcome to the caller's ResultCallback.
 */
package app.common

import android.Manifest
import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.request.ExplainScope
import com.permissionx.guolindev.request.ForwardScope

object PermissionHelper {

    // dialog explaining why we need the perms
    fun showExplainReasonDialog(scope: com.permissionx.guolindev.request.ExplainScope, deniedList: MutableList<String>) {
        val msg = "Core fundamental are based on these permissions"
        val ok = "OK"
        val cancel = "Cancel"
        // The denied list passed here limits the dialog to the permissions still missing.
        scope.showRequestReasonDialog(deniedList, msg, ok, cancel)
    }

    // dialog when user permanently denies
    fun showForwardSettingsDialog(scope: com.permissionx.guolindev.request.ForwardScope, deniedList: MutableList<String>) {
        val msg = "You need to allow necessary permissions in Settings manually"
        val ok = "OK"
        val cancel = "Cancel"
        // This dialog covers only the permissions the user can now grant solely from the system
        // settings screen.
        scope.showForwardToSettingsDialog(deniedList, msg, ok, cancel)
    }

    // actual callback execution
    fun dispatchPermissionResult(callback: ResultCallback, allGranted: Boolean, grantedList: MutableList<String>, deniedList: MutableList<String>) {
        // The flag and both lists pass through unchanged; allGranted and the lists come from the
        // library's result for the two requested permissions.
        callback.onResult(allGranted, grantedList, deniedList)
    }

    // main request logic
    fun requestPermissions(activity: FragmentActivity, callback: ResultCallback) {
        // Both permissions go in one request, so the result may grant one and deny the other.
        val target = arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        
        PermissionX.init(activity)
            .permissions(*target)
            .onExplainRequestReason { s, d -> showExplainReasonDialog(s, d) }
            .onForwardToSettings { s, d -> showForwardSettingsDialog(s, d) }
            .request { a, g, den -> dispatchPermissionResult(callback, a, g, den) }
    }
}
