/*
 * Receives the NFC reader's callbacks as a PassportListener and passes their results to
 * PassportNfcReader. Progress values are posted to the reader's LiveData as they arrive. A
 * finished read is unpacked into local values, a PassportFace and an AdditionalPersonDetails copy,
 * with the MRZInfo given at construction read only for its document code. The face is stored in
 * the reader's passportData, and the reader's scanCallback is marked complete as the last step.
 */
package app.api

import app.passport.DateUtils
import app.passport.PassportFace
import app.passport.PassportListener
import app.passport.VerificationResult
import rentabex.verify.sdk.model.AdditionalPersonDetails
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.Passport
import org.jmrtd.lds.icao.MRZInfo

/**
 * scanner supplies both the progress LiveData and the completion callback used below.
 */
class PassportMapper(private val scanner: PassportNfcReader, private val mrzInfo: MRZInfo) : PassportListener {

    override fun setProgress(progress: Int?) {
        // progress!! throws NullPointerException on null; postValue may be called off the main
        // thread, observers get the value on the main thread, and quick successive posts can
        // deliver only the latest value.
        scanner.nfcLiveData.progress.postValue(progress!!);
    }

    override fun onPassportRead(passport: Passport?) {
        var docType = DocumentType.OMAN_ID;
        val passportFace = PassportFace()
        val additionalPersonDetails = AdditionalPersonDetails()

        // Each !! throws NullPointerException if the passport, its person details or the
        // identifier is missing, which ends the callback before markComplete; fillers become
        // spaces, e.g. ALPHA<BETA becomes ALPHA BETA.
        val name = passport!!.personDetails!!.secondaryIdentifier!!.replace("<", " ").trim { it <= ' ' }
        val lastNameReplaced = passport.personDetails!!.primaryIdentifier!!.replace("<", " ").trim { it <= ' ' }
        val optionalData1 = passport.personDetails!!.optionalData1
        val gender = passport.personDetails!!.gender.toString()
        // Both MRZ dates go through DateUtils.toDisplayDate, while the additional details below
        // use toFullDate.
        val birth = DateUtils.toDisplayDate(passport.personDetails!!.dateOfBirth)
        val date = DateUtils.toDisplayDate(passport.personDetails!!.dateOfExpiry)
        val documentNumber = passport.personDetails!!.documentNumber
        val nationality = passport.personDetails!!.nationality
        val issuingState = passport.personDetails!!.issuingState
        val verificationStatus = passport.verificationStatus!!.getVerificationResult()
        val verificationResult = VerificationResult.UNKNOWN;

        if ("I" == mrzInfo.documentCode) {
            docType = DocumentType.OMAN_ID
        } else if ("P" == mrzInfo.documentCode) {
            docType = DocumentType.OMAN_ID
        }

        // The face is wrapped before the optional blocks, so it is set even when those blocks are
        // skipped.
        passportFace.setFace(passport.face)

        val signature = passport.signature
        if (passport.additionalPersonDetails != null) {
            additionalPersonDetails.custodyInformation =
                passport.additionalPersonDetails!!.custodyInformation
            // Every "null " substring is removed, e.g. null ALPHA becomes ALPHA; nameOfHolder!!
            // throws if the name itself is null.
            additionalPersonDetails.nameOfHolder =
                passport.additionalPersonDetails!!.nameOfHolder!!.replace("null ", "")
            additionalPersonDetails.fullDateOfBirth =
                DateUtils.toFullDate(passport.additionalPersonDetails!!.fullDateOfBirth)
            additionalPersonDetails.otherNames = passport.additionalPersonDetails!!.otherNames
            additionalPersonDetails.otherValidTDNumbers =
                passport.additionalPersonDetails!!.otherValidTDNumbers
            additionalPersonDetails.permanentAddress =
                passport.additionalPersonDetails!!.permanentAddress
            additionalPersonDetails.personalNumber =
                passport.additionalPersonDetails!!.personalNumber
            additionalPersonDetails.personalSummary =
                passport.additionalPersonDetails!!.personalSummary
            additionalPersonDetails.placeOfBirth = passport.additionalPersonDetails!!.placeOfBirth
            additionalPersonDetails.profession = passport.additionalPersonDetails!!.profession
            additionalPersonDetails.proofOfCitizenship =
                passport.additionalPersonDetails!!.proofOfCitizenship
            additionalPersonDetails.tag = passport.additionalPersonDetails!!.tag
            additionalPersonDetails.tagPresenceList =
                passport.additionalPersonDetails!!.tagPresenceList
            additionalPersonDetails.telephone = passport.additionalPersonDetails!!.telephone
            additionalPersonDetails.title = passport.additionalPersonDetails!!.title
        } else {
            val nameOfHolder =
                passport.personDetails!!.primaryIdentifier + " " + passport.personDetails!!.secondaryIdentifier
        }

        var dg14Info: String? = null
        // dg14File is optional; without it dg14Info stays null.
        if (passport.dg14File != null) {
            dg14Info = passport.dg14File!!.securityInfos.toString()
        }
        var additionalDocumentDetails: String? = null

        if (passport.additionalDocumentDetails != null) {
            additionalDocumentDetails =
                passport.additionalDocumentDetails!!.issuingAuthority
            additionalDocumentDetails = DateUtils.toFullDate(passport.additionalDocumentDetails!!.dateOfIssue)
            additionalDocumentDetails =
                passport.additionalDocumentDetails!!.personalizationSystemSerialNumber
            additionalDocumentDetails =
                passport.additionalDocumentDetails!!.dateAndTimeOfPersonalization
        }
        val activeAuthRSPublicKey = passport.rsaPublicKey

        val activeAuthECDSAPublicKey = passport.ecdsaPublicKey

        // passportData receives the face before markComplete, so it is already in place when
        // completion is signalled.
        scanner.passportData.setFaceData(passportFace)
        scanner.scanCallback.markComplete();
    }
}
