/*
 * Collects one chip reading in mutable properties that all start as null and are filled in
 * separately, using jMRTD types for the MRZ, DG12 and DG14.
 */
package rentabex.verify.sdk.model

import android.graphics.Bitmap
import app.passport.VerificationResult
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.MRZInfo
import java.security.PublicKey

/** A document as read from its chip. */
class Passport {
    var personDetails: MRZInfo? = null
    var additionalPersonDetails: AdditionalPersonDetails? = null
    var additionalDocumentDetails: DG12File? = null
    var dg14File: DG14File? = null
    var face: Bitmap? = null
    var signature: Bitmap? = null
    /**
     * Only UNKNOWN exists in VerificationResult.
     */
    var verificationStatus: VerificationResult? = null
    var rsaPublicKey: PublicKey? = null
    var ecdsaPublicKey: PublicKey? = null
}
