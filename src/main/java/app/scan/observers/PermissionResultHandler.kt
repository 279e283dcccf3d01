package app.scan.observers

import androidx.activity.compose.setContent
import app.common.ResultCallback
import rentabex.verify.sdk.ui.MainScreen

/** Camera and location permission result of the start screen: the navigation when granted, else the denied text. */
internal class PermissionResultHandler(val activity: MainScreen) : ResultCallback {
    override fun onResult(success: Boolean, grantedList: List<*>, deniedList: List<*>) {
        // Replaces the whole content either way. The granted and denied lists are not used.
        activity.setContent {
            if (success) activity.AppNavigation() else activity.PermissionDeniedScreen()
        }
    }
}
