/*
 * Drives NfcActivity against a fake identity chip and a local VerificationServer. setUp
 * initializes the SDK, stores the MRZ number and dates in PageScanner, places a DocumentChip with
 * the card's data groups behind ShadowChipIsoDep, and enables NFC. Each test opens the screen with
 * open(), then tapTag delivers a TECH_DISCOVERED intent with a mock ISO-DEP tag, so the activity's
 * transceive calls reach the DocumentChip. Outcomes are read from dialogs, the server's uploads,
 * SessionData, LivenessConfigHolder and the NfcDataBuilder taken from Koin.
 */
package rentabex.verify.sdk.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.api.NfcDataBuilder
import app.nfc.DocumentChip
import app.passport.ArtifactType
import app.passport.LivenessConfigHolder
import app.passport.SdkConfig
import app.passport.PageScanner
import app.passport.SessionData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNfcAdapter
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.utils.KoinEnvironment
import rentabex.verify.sdkNew.R
import rentabex.verify.stub.VerificationServer
import viewmodel.UploadViewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import rentabex.verify.sdk.await
import rentabex.verify.sdk.faceDataGroup
import rentabex.verify.sdk.record
import rentabex.verify.sdk.ShadowChipIsoDep
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.AuthCallback

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowChipIsoDep::class])
class NfcActivityTest {
    private lateinit var server: VerificationServer
    private val app: MyApp get() = ApplicationProvider.getApplicationContext()
    /**
     * A blank 16x20 JPEG, used both as the captured page image and as the chip's DG2 face; its
     * size matches the 16 and 20 given to faceDataGroup.
     */
    private val jpeg = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(16, 20, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Before
    fun setUp() {
        server = VerificationServer(KEY, SECRET).start()
        SdkConfig.baseUrl = server.url
        // The SDK is initialized: it holds the server's token and its retry limit
        var initialized: Boolean? = null
        VerifySDKManager.getInstance().initialize(KEY, SECRET, "en", null, object : AuthCallback {
            override fun initializeResponse(result: Boolean, message: String?) { initialized = result }
        })
        assertTrue(await { initialized })
        // Reset before every test, because nfcIsSkippedAfterTheMaximumRetries leaves the shared
        // holder with the flag set to true.
        LivenessConfigHolder.instance.isNfcSkipped = false
        PageScanner.instance.apply {
            // The activity reads these to gain access to the chip; they equal the chip's own
            // values, so access succeeds unless a test changes one of them.
            documentNumber = NUMBER
            birthDate = BIRTH
            expiryDate = EXPIRY
        }
        SessionData.getInstance().capturedImage = jpeg
        // The chip is built from the same number and dates; tests that need a failed access change
        // only PageScanner's birth date.
        ShadowChipIsoDep.chip = DocumentChip(NUMBER, BIRTH, EXPIRY, dataGroups())
        // The system feature and an enabled adapter together let the screen read without the
        // turn-on prompt; missingOrDisabledNfcIsTold removes them one at a time.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    }

    @After
    fun tearDown() {
        server.stop()
        // Hardware presence is static in ShadowNfcAdapter, so it is restored for later tests.
        ShadowNfcAdapter.setNfcHardwareExists(true)
    }

    @Test
    fun chipIsReadParsedAndItsFaceUploaded() {
        val controller = open()
        // The screen already shows an image when it opens, before any tag is presented.
        assertNotNull(controller.get().findViewById<ImageView>(R.id.imageview).drawable)
        tapTag(controller)

        // The success dialog is recognised by its txt_scan_completed view; the percentage view can
        // sit in a different dialog, so every shown dialog is searched.
        val success = await { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.txt_scan_completed) != null } }
        assertTrue(success.isShowing)
        val percentage = ShadowDialog.getShownDialogs().firstNotNullOf { it.findViewById<TextView>(R.id.txt_dialog_percentage) }
        assertEquals("100%", percentage.text.toString())

        // After the read, the DG2 face is uploaded and its key stored as the NFC_IMAGE artifact,
        // and the screen moves on to SkipNfcLiveNessActivity.
        val fileKey = await { SessionData.getInstance().getArtifact(ArtifactType.NFC_IMAGE) }
        assertNotNull(server.uploads[fileKey])
        assertEquals(SkipNfcLiveNessActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Each expected value traces back to dataGroups. DG1 gives the decoded name, gender,
        // nationality and the dates (19900115 becomes 1990-01-15). DG4 gives the fingerprint and
        // reference; DG6 gives its first, third and seventh fields; DG10 gives the address and its
        // date; DG11 gives the type and country. DG13 gives the authority and the issue date,
        // which is kept as 20200301.
        val nfc = KoinEnvironment.koin!!.get<NfcDataBuilder>().buildNfc()!!
        assertEquals("سالم", nfc.name)
        assertEquals("M", nfc.gender)
        assertEquals("OMN", nfc.nationality)
        assertEquals("1990-01-15", nfc.dateOfBirth)
        assertEquals("2030-03-01", nfc.dateOfExpiry)
        assertEquals("print-1", nfc.fingerprint)
        assertEquals("REF-7", nfc.reference)
        assertEquals("Salim", nfc.firstName)
        assertEquals("Al Harthy", nfc.lastName)
        assertEquals("2024-05-02", nfc.updateDate)
        assertEquals("Muscat, Bawshar", nfc.address)
        assertEquals("2023-11-20", nfc.addressDate)
        assertEquals("ID", nfc.documentType)
        assertEquals("OMN", nfc.countryOfIssue)
        assertEquals("ROP", nfc.issuingAuthority)
        assertEquals("20200301", nfc.dateOfIssue)
    }

    @Test
    fun escapedTextInAnyChipRecordIsDecoded() {
        // Sets addressData in SessionData directly, with no chip read, to show that buildNfc
        // decodes escaped text in DG10 as well as in the name.
        SessionData.getInstance().addressData = record(10, "\\u0645\\u0633\\u0642\\u0637", "20231120")
        assertEquals("مسقط", KoinEnvironment.koin!!.get<NfcDataBuilder>().buildNfc()!!.address)
    }

    @Test
    fun wrongBirthDateIsRefusedByTheChip() {
        // One digit off the chip's 900115, so the chip refuses access: the failure dialog shows
        // scan_not_complete_desc2 and nothing is uploaded.
        PageScanner.instance.birthDate = "900116"
        val controller = open()
        tapTag(controller)

        val failure = awaitFailureDialog()
        assertEquals(app.getString(R.string.scan_not_complete_desc2), failure.findViewById<TextView>(R.id.txt_description).text.toString())
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun nfcIsSkippedAfterTheMaximumRetries() {
        PageScanner.instance.birthDate = "900116"
        val controller = open()
        // Each failed tap followed by btn_action on the failure dialog uses one retry, and after
        // retryCount of them the screen is still open.
        repeat(SdkConfig.retryCount!!) {
            tapTag(controller)
            awaitFailureDialog().findViewById<View>(R.id.btn_action).performClick()
        }
        assertFalse(controller.get().isFinishing)

        // One more failed tap passes the limit: the screen finishes with no dialog showing, marks
        // NFC as skipped and opens SkipNfcLiveNessActivity.
        tapTag(controller)
        await { controller.get().takeIf { it.isFinishing } }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(LivenessConfigHolder.instance.isNfcSkipped)
        assertEquals(SkipNfcLiveNessActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun missingOrDisabledNfcIsTold() {
        // With no hardware, the inline prompt says NFC is not supported; later, with hardware
        // present but the adapter off, it says NFC is not enabled, and its button opens the NFC
        // settings.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        var prompt = open().get().findViewById<View>(R.id.nfc_dialog_turnon)
        assertEquals(View.VISIBLE, prompt.visibility)
        assertEquals(app.getString(R.string.nfc_not_supported_desc), prompt.findViewById<TextView>(R.id.txt_description).text.toString())

        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false)
        val screen = open().get()
        prompt = screen.findViewById(R.id.nfc_dialog_turnon)
        assertEquals(View.VISIBLE, prompt.visibility)
        assertEquals(app.getString(R.string.nfc_not_enabled_desc), prompt.findViewById<TextView>(R.id.txt_description).text.toString())
        prompt.findViewById<View>(R.id.btn_action).performClick()
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun nfcTurnedOnInTheSettingsIsReadOnReturn() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(false) }
        val controller = open()
        val screen = controller.get()
        // The button starts the settings for a result. NFC is switched on while the screen is
        // stopped, a cancelled result comes back, and after restart and resume the screen must be
        // the foreground-dispatch activity and read the next tag.
        screen.findViewById<View>(R.id.nfc_dialog_turnon).findViewById<View>(R.id.btn_action).performClick()
        val settings = shadowOf(screen).nextStartedActivityForResult
        controller.pause().stop()
        adapter.setEnabled(true)
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        controller.restart().resume()

        assertEquals(screen, adapter.enabledActivity)
        tapTag(controller)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The percentage dialog shows that a read has started.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.txt_dialog_percentage))
    }

    @Test
    fun destroyedScreenNoLongerHearsUploadErrors() {
        // After destroy, the screen must have removed its observer from the Koin-provided
        // UploadViewModel's uploadError.
        open().pause().stop().destroy()
        assertFalse(KoinEnvironment.koin!!.get<UploadViewModel>().uploadError.hasObservers())
    }

    @Test
    fun leavingThroughTheBackDialogClosesTheScreenWithoutReading() {
        val controller = open()
        controller.get().onBackPressedDispatcher.onBackPressed()
        // Confirming the back dialog closes the screen, and a tag presented afterwards must not
        // start a read, so no progress dialog appears.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()

        assertTrue(controller.get().isFinishing)
        tapTag(controller)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.txt_dialog_percentage) != null })
    }

    private fun open(): ActivityController<NfcActivity> {
        // The extra names the document as "OMAN_ID".
        val intent = Intent(app, NfcActivity::class.java).putExtra(app.getString(R.string.doc_key), "OMAN_ID")
        return Robolectric.buildActivity(NfcActivity::class.java, intent).setup()
    }

    private fun tapTag(controller: ActivityController<NfcActivity>) {
        // A mock tag with id 4,3,2,1 and ISO_DEP as its only technology, with one extras Bundle
        // for each listed technology.
        val tag = Tag.createMockTag(byteArrayOf(4, 3, 2, 1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        controller.newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
    }

    /**
     * The failure dialog is the latest one that is showing and contains a txt_hint view.
     */
    private fun awaitFailureDialog() =
        await { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.txt_hint) != null } }

    /** The card's data groups: its own records (see app.record) and an ICAO DG2 with the face. */
    private fun dataGroups(): Map<Int, ByteArray> {
        // Keys are data group numbers, and only groups 1, 2, 4, 6, 10, 11 and 13 exist. The empty
        // strings in DG6 keep field positions, so the last name stays third and the update date
        // seventh.
        return mapOf(
            1 to record(1, "\\u0633\\u0627\\u0644\\u0645", "M", "OMN", "19900115", "20300301"),
            2 to faceDataGroup(jpeg, 16, 20),
            4 to record(4, "print-1", "REF-7"),
            6 to record(6, "Salim", "", "Al Harthy", "", "", "", "20240502"),
            10 to record(10, "Muscat, Bawshar", "20231120"),
            11 to record(11, "ID", "A", "OMN"),
            13 to record(13, "ROP", "20200301"),
        )
    }

    private companion object {
        const val KEY = "host-sdk-key"
        const val SECRET = "host-sdk-secret"
        const val NUMBER = "A1234567"
        /**
         * YYMMDD as in the MRZ: 900115 and 300301 match DG1's 19900115 and 20300301.
         */
        const val BIRTH = "900115"
        const val EXPIRY = "300301"
    }
}
