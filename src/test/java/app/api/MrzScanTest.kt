/*
 * Feeds raw recognised text through ScanViewModel and checks where each MRZ value ends up: the
 * camera view model's LiveData, the SessionData singleton and PageScanner.instance. Every test
 * takes the ScanViewModel from the already started Koin container and starts from a reset session.
 * The lines are ICAO 9303 TD1 and TD3 samples; one test corrupts a check digit to show that a bad
 * line is refused and reading stays disabled.
 */
package app.api

import androidx.test.core.app.ApplicationProvider
import app.model.ScanViewModel
import app.model.TextResultHandler
import app.passport.PageScanner
import app.passport.SessionData
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rentabex.verify.sdk.di.MyApp
import rentabex.verify.sdk.utils.KoinEnvironment
import rentabex.verify.sdkNew.R
import rentabex.verify.sdk.recognised

/** Recognised text of a frame, as ML Kit hands it over, parsed into the scan state. */
@RunWith(RobolectricTestRunner::class)
class MrzScanTest {
    private val app: MyApp get() = ApplicationProvider.getApplicationContext()
    private lateinit var viewModel: ScanViewModel

    @Before
    fun setUp() {
        // Robolectric does not run ML Kit's init provider
        MlKitContext.initializeIfNeeded(app)
        // Resetting keeps values parsed in an earlier test from satisfying these assertions.
        SessionData.holder.reset()
        // KoinEnvironment.koin must already be started when the test runs, or the !! throws.
        viewModel = KoinEnvironment.koin!!.get<ScanViewModel>()
    }

    @Test
    fun idCardMrzEndsInTheScanStateAndSession() {
        viewModel.setSelectedDocument("Oman ID", app.resources)

        ScanViewModel.processRecognizedText(viewModel, "$ID_LINE_1\n$ID_LINE_2\n$ID_LINE_3\n")

        val camera = viewModel.cameraViewModel
        assertEquals(true, camera.scanSuccess.value)
        assertEquals("123456789", camera.documentNumber.value)
        assertEquals("800101", camera.birthDate.value)
        assertEquals("300101", camera.expiryDate.value)
        assertEquals(true, camera.readEnabled.value)
        val session = SessionData.getInstance()
        // The session fields are pinned to the values the parser stores in them: document number,
        // dates, the sex letter F from ID_LINE_2, nationality, and the name with each < turned
        // into a space, which leaves two spaces after ALBALUSHI.
        assertEquals("123456789", session.fullName)
        assertEquals("800101", session.birthDate)
        assertEquals("300101", session.expiryDate)
        assertEquals("F", session.documentNumber)
        assertEquals("OMN", session.address)
        assertEquals("ALBALUSHI  AHMED SALIM", session.sessionId)
        assertEquals("Oman ID", session.selectedDocument)
        assertEquals("123456789", PageScanner.instance.documentNumber)
        assertEquals("300101", PageScanner.instance.expiryDateRaw)
    }

    @Test
    fun linesThatFillerRemovalEmptiesDoNotStopTheMrz() {
        viewModel.setSelectedDocument("Oman ID", app.resources)

        // A stray K line and a whitespace-only line break up the three MRZ lines, yet the frame
        // must still scan successfully.
        ScanViewModel.processRecognizedText(viewModel, "K\n$ID_LINE_1\n \n$ID_LINE_2\n$ID_LINE_3\n")

        assertEquals(true, viewModel.cameraViewModel.scanSuccess.value)
    }

    @Test
    fun cardTitleOnOneLineIsDetected() {
        // Issuer and card title arrive as two recognised lines; both detection flags must turn
        // true.
        viewModel.idCardParser.detectDocumentType("SULTANATE OF OMAN\nIDENTITY CARD\n")

        assertEquals(true, viewModel.cameraViewModel.cardTypeDetectedData.value)
        assertEquals(true, viewModel.cameraViewModel.omanCardData.value)
    }

    @Test
    fun idCardBackSideFrameKeepsTheHolderSex() {
        viewModel.setSelectedDocument("Oman ID", app.resources)

        // The same frame processed twice, as a second side would be, must leave the sex letter F
        // in place.
        repeat(2) { ScanViewModel.processRecognizedText(viewModel, "$ID_LINE_1\n$ID_LINE_2\n$ID_LINE_3\n") }

        assertEquals("F", SessionData.getInstance().documentNumber)
    }

    @Test
    fun idCardLineWithAWrongCheckDigitIsNotTaken() {
        viewModel.setSelectedDocument("Oman ID", app.resources)
        // Index 6 is the birth date's check digit: 800101 weighed 7, 3, 1 gives 8x7 + 1x7 + 1x1 =
        // 64, so 4 is right and 5 must be rejected.
        val wrongBirthCheckDigit = ID_LINE_2.replaceRange(6, 7, "5")

        ScanViewModel.processRecognizedText(viewModel, "$ID_LINE_1\n$wrongBirthCheckDigit\n$ID_LINE_3\n")

        val camera = viewModel.cameraViewModel
        assertEquals(false, camera.scanSuccess.value)
        assertNull(camera.birthDate.value)
        assertEquals(true, camera.line2Needed().value)
        assertFalse(camera.readEnabled.value!!)
        assertNull(SessionData.getInstance().birthDate)
    }

    @Test
    fun passportMrzEndsInTheScanStateAndSession() {
        viewModel.setSelectedDocument(app.getString(R.string.e_passport), app.resources)

        // Goes through TextResultHandler with the recognised helper's result instead of calling
        // processRecognizedText directly.
        TextResultHandler(viewModel).invoke(recognised(PASSPORT_LINE_1, PASSPORT_LINE_2))

        val camera = viewModel.cameraViewModel
        assertEquals(true, camera.scanSuccess.value)
        assertEquals(true, camera.readEnabled.value)
        assertEquals("300101", camera.passportExpiryDate.value)
        val session = SessionData.getInstance()
        assertEquals("A12345678", session.fullName)
        assertEquals("800101", session.birthDate)
        assertEquals("300101", session.expiryDate)
        assertEquals("OMN", session.address)
        assertEquals("F", session.documentNumber)
        assertEquals("ALBALUSHI  AHMED SALIM", session.sessionId)
        assertEquals("A12345678", PageScanner.instance.documentNumber)
        assertEquals("800101", PageScanner.instance.birthDate)
        assertEquals("300101", PageScanner.instance.expiryDate)
    }

    private companion object {
        // ICAO 9303 TD1 (ID card) and TD3 (passport) lines with valid check digits
        const val ID_LINE_1 = "I<OMN1234567897<<<<<<<<<<<<<<<"
        const val ID_LINE_2 = "8001014F3001019OMN<<<<<<<<<<<8"
        const val ID_LINE_3 = "ALBALUSHI<<AHMED<SALIM<<<<<<<<"
        const val PASSPORT_LINE_1 = "P<OMNALBALUSHI<<AHMED<SALIM<<<<<<<<<<<<<<<<<"
        /**
         * The letter A counts as 10 in the check, so A12345678 sums to 184 and takes check digit
         * 4.
         */
        const val PASSPORT_LINE_2 = "A123456784OMN8001014F3001019<<<<<<<<<<<<<<04"
    }
}
