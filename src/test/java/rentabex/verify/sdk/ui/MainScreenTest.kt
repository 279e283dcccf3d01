/*
 * Checks MainScreen's Compose start page with granted and denied permissions. With mrzEnabled,
 * instructions and a start button appear, and the button opens CameraXLiveActivity with the
 * document name; without it, scanning opens at once; a denial ends on the text that points to the
 * settings. SdkConfig is set before launch, so the screen starts with those values. Compose nodes
 * are found through an empty compose rule that attaches to the activity ActivityScenario launches.
 */
package rentabex.verify.sdk.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.content.pm.PermissionGroupInfo
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.passport.SdkConfig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdkNew.R

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The empty rule launches no activity of its own; it queries the Compose content of whatever
     * ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Grants camera and fine location before launch, the same two permission groups the denial
     * test registers.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun grantedShowsInstructionsAndStartOpensScanWithDocumentType() {
        SdkConfig.mrzEnabled = true
        SdkConfig.documentType = DocumentType.PASSPORT
        grant()
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.pass_scan_desc)).assertExists()
            compose.onNodeWithText(app.getString(R.string.text_button_start_scan)).performClick()
            // The click's effects are processed asynchronously, so the test waits for idle before
            // reading the started intent.
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(CameraXLiveActivity::class.java.name, started.component?.className)
                // For PASSPORT the extra is the e_passport string, while the OMAN_ID test below
                // expects the type's displayName.
                assertEquals(app.getString(R.string.e_passport), started.getStringExtra(app.getString(R.string.doc_key)))
            }
        }
    }

    @Test
    fun grantedWithoutInstructionsGoesStraightToScanning() {
        SdkConfig.mrzEnabled = false
        SdkConfig.documentType = DocumentType.OMAN_ID
        grant()
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            compose.waitForIdle()
            // Without instructions no start button is composed, and the scan activity has already
            // been started.
            compose.onNodeWithText(app.getString(R.string.text_button_start_scan)).assertDoesNotExist()
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivity
                assertEquals(CameraXLiveActivity::class.java.name, started.component?.className)
                assertEquals(DocumentType.OMAN_ID.displayName, started.getStringExtra(app.getString(R.string.doc_key)))
            }
        }
    }

    @Test
    fun deniedShowsPermissionText() {
        SdkConfig.mrzEnabled = true
        // PermissionX's settings dialog lists the permission groups
        for (group in listOf("android.permission-group.CAMERA", "android.permission-group.LOCATION")) {
            // Robolectric's package manager knows no permission groups, so each group is given a
            // name and a label resource for the settings dialog to show.
            shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply { name = group; labelRes = android.R.string.untitled })
        }
        ActivityScenario.launch(MainScreen::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            }
            compose.waitForIdle()
            // declining PermissionX's go-to-settings dialog ends the request as denied
            scenario.onActivity {
                val dialog = ShadowDialog.getLatestDialog()
                // negativeBtn is PermissionX's own view id, taken from its R class.
                dialog.findViewById<View>(com.permissionx.guolindev.R.id.negativeBtn).performClick()
            }
            // The settings hint text shows once the request has ended as denied.
            compose.onNodeWithText(app.getString(R.string.the_following_permissions_are_required_for_this_feature_please_enable_them_in_settings)).assertExists()
        }
    }
}
