/*
 * Activity that, after the base locale and network setup, asks for permissions through
 * PermissionHelper and passes the outcome to a PermissionResultHandler bound to this activity. It
 * also declares composables for the navigation graph and for a permission-denied message.
 */
package rentabex.verify.sdk.ui

import android.os.Bundle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import app.scan.observers.NavGraphSetup
import app.scan.observers.PermissionResultHandler
import app.passport.SdkConfig
import app.common.PermissionHelper
import rentabex.verify.sdkNew.R

internal class MainScreen : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PermissionHelper.requestPermissions(this, PermissionResultHandler(this))
    }


    @Composable
    fun AppNavigation() {
        val navController = rememberNavController()

        // Starts at "instruction_screen" when SdkConfig.mrzEnabled is true, and otherwise at
        // "document_scanning". NavGraphSetup builds the routes around the same navController.
        NavHost(
            navController = navController,
            startDestination = if (SdkConfig.mrzEnabled) "instruction_screen" else "document_scanning",
            builder = NavGraphSetup(navController)
        )
    }

    @Composable
    fun PermissionDeniedScreen() {
        Text(
            text = stringResource(R.string.the_following_permissions_are_required_for_this_feature_please_enable_them_in_settings)
        )
    }
}
