/*
 * Builds a DocumentVerification payload when metadata arrives, then hands it to the SDK manager
 * for submission. The payload draws on session data, page-scanner dates, and the document's NFC
 * and liveness state. The scan, NFC and liveness parts each fall back to an empty default object
 * when the document type or config does not supply them. Artifact file keys are read from the
 * session's artifacts map, and a missing key becomes an empty string.
 */
package app.model

import app.passport.ArtifactType
import app.passport.LivenessConfigHolder
import app.passport.PageScanner
import app.passport.SessionData
import app.passport.SdkConfig
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan
import java.text.SimpleDateFormat
import java.util.Locale

class SubmitVerificationAction(
    private val document: Document,
    private val documentType: Int,
    private val positionFacingOut: kotlin.jvm.internal.Ref.BooleanRef,
    private val callbacks: DocumentCallbacks,
) : (MetaDataModel) -> Unit {
    override fun invoke(metaData: MetaDataModel) {
        // NFC data is included only when NFC is enabled and liveness is disabled in the shared
        // liveness config.
        val includeNfc = SdkConfig.nfcEnabled && !LivenessConfigHolder.instance.enabled
        val nfcBuilder = document.nfcDataBuilder
        val livenessCompleted = document.state.livenessCompleted.value == true
        val data = SessionData.instance

        // Build scanned data (empty if not available)
        val scan = run {
            // Only document types 1 and 2 produce scanned data. Any other type yields null, which
            // becomes the empty Scan().
            if (documentType == 1 || documentType == 2) {
                // Details are the non-null values joined by newlines, and only type 1 adds the
                // issuing authority. For example, gender "M" and nationality "X" with no authority
                // give "M\nX".
                val details = if (documentType == 1) {
                    listOfNotNull(
                        data.gender,
                        data.nationality,
                        data.issuingAuthority
                    ).joinToString("\n")
                } else {
                    listOfNotNull(
                        data.gender,
                        data.nationality
                    ).joinToString("\n")
                }

                val pageScanner = PageScanner.instance

                Scan(
                    details,
                    data.fullName?.replace("<","") ?: "",
                    data.email ?: "",
                    pageScanner.birthDateRaw?.let {
                        // The raw date is parsed as yyMMdd and reformatted as yyyy-MM-dd, so
                        // "990131" becomes "1999-01-31" under the two-digit-year rules of
                        // SimpleDateFormat. A null raw date gives an empty string.
                        SimpleDateFormat("yyMMdd", Locale.ENGLISH).parse(it)?.let { date ->
                            SimpleDateFormat(
                                "yyyy-MM-dd",
                                Locale.ENGLISH
                            )
                                .format(date)
                        }
                    } ?: "",
                    pageScanner.expiryDateRaw?.let {
                        SimpleDateFormat("yyMMdd", Locale.ENGLISH).parse(it)?.let { date ->
                            SimpleDateFormat(
                                "yyyy-MM-dd",
                                Locale.ENGLISH
                            )
                                .format(date)
                        }
                    } ?: "",
                    data.sessionId ?: "",
                    data.address ?: "",
                    data.phone ?: "",
                    if (data.documentNumber.equals("f", true)) "Female" else "Male"
                )
            } else null
        } ?: Scan()

        // Build NFC object only if NFC is enabled
        val nfc = run {
            // When NFC is excluded, the block returns null and the elvis turns it into an empty
            // NFC().
            if (!includeNfc) return@run null

            // Only type 1 builds NFC data from the document's builder. Type 2 and every other type
            // end up as the empty NFC().
            if (documentType == 1) {
                nfcBuilder.buildNfc()
            } else if (documentType == 2) {

                try {
                    throw NullPointerException()

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                null
            } else null
        } ?: NFC()

        // Liveness
        val livenessData = if (livenessCompleted)
            // The liveness object carries the session score as a string only when the document
            // state marks liveness as completed. Otherwise the default Liveness() is used.
            Liveness(true, false, data.livenessScore.toString())
        else
            Liveness()

        val mainData = MainData(scan, nfc, livenessData)

        val artifactData = Artifacts(
            frontDocument = data.artifacts[ArtifactType.FRONT] ?: "",
            backDocument = data.artifacts[ArtifactType.BACK] ?: "",
            manualDocument = data.artifacts[ArtifactType.FACE] ?: "",
            ocr = data.artifacts[ArtifactType.OCR] ?: "",
            chip = data.artifacts[ArtifactType.LIVENESS_VIDEO] ?: "",
            chipImage = data.artifacts[ArtifactType.NFC_IMAGE] ?: ""
        )

        // The last argument encodes positionFacingOut as 1 when true and 2 when false.
        val verificationPayload = DocumentVerification(
            metaData,
            documentType,
            mainData,
            artifactData,
            if (positionFacingOut.element) 1 else 2
        )

        // Submission is handed to the SDK manager singleton, and invoke itself returns no result.
        VerifySDKManager.getInstance().submitVerification(verificationPayload)
    }
}
