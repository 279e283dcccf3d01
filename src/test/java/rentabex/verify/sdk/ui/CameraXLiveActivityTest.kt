package rentabex.verify.sdk.ui

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import rentabex.verify.sdkNew.R

@RunWith(RobolectricTestRunner::class)
class CameraXLiveActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun initMlKit() {
        // Robolectric does not run ML Kit's init provider
        MlKitContext.initializeIfNeeded(context, listOf(com.google.mlkit.common.internal.CommonComponentRegistrar(), com.google.mlkit.vision.common.internal.VisionCommonRegistrar(), com.google.mlkit.vision.text.internal.TextRegistrar()))
    }

    private fun start(document: String) = Robolectric.buildActivity(
        CameraXLiveActivity::class.java,
        Intent(context, CameraXLiveActivity::class.java).putExtra(context.getString(R.string.doc_key), document)
    ).setup().get()

    @Test
    fun startsWithTheDocumentOfTheExtra() {
        val activity = start(context.getString(R.string.e_passport))
        assertEquals(context.getString(R.string.e_passport),
            activity.cameraOverlayManager.viewModel.cameraViewModel.selectedDocument.value)
        assertEquals(context.getString(R.string.scan_passport_top_text), activity.binding.statusTxt.text.toString())
    }

    @Test
    fun idCardGetsTheIdCardInstructions() {
        val activity = start("Oman ID")
        assertEquals(context.getString(R.string.scan_id_top_text), activity.binding.statusTxt.text.toString())
    }

    @Test
    fun backAsksAndExitFinishes() {
        val activity = start(context.getString(R.string.e_passport))
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.back_dialog_header),
            dialog.findViewById<TextView>(R.id.header_text).text.toString())
        dialog.findViewById<TextView>(R.id.exit_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDialogCancelStays() {
        val activity = start(context.getString(R.string.e_passport))
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.cancel_button).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(activity.isFinishing)
    }
}
