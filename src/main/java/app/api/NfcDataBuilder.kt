/*
 * Gathers the identity data held for the current session in the SessionData singleton and turns it
 * into an NFC model. buildNfc wraps each non-null session field in its record type and passes all
 * six records to preFormatNfcInfo. That method pulls out the string values and decodes escaped
 * unicode in the name, personal-name and fingerprint text. It also formats the address, expiry,
 * birth and update dates through SessionData.formatDate, and turns every missing value into an
 * empty string. Any exception along this path is shown in a toast and produces null rather than a
 * partial object.
 */
package app.api

import android.content.Context
import android.widget.Toast
import app.model.SubmissionState
import app.passport.LivenessConfigHolder
import app.passport.SessionData
import app.record.AddressRecord
import app.record.DateRecord
import app.record.DocumentRecord
import app.record.NameRecord
import app.record.PersonRecord
import app.record.TextRecord
import rentabex.verify.sdk.model.NFC

class NfcDataBuilder(val state: SubmissionState, val context: Context) {

    /**
     * Returns null only when something throws. When the session holds no data at all, every record
     * stays null and an NFC made of empty strings is still returned.
     */
    fun buildNfc():NFC? {
        var nfcInfo: NFC? = null

        try {
                // Each session field is wrapped only when it is present, so a missing field
                // becomes a null record and its constructor is never called.
                val personRecordFace = SessionData.instance.personData?.let { PersonRecord(it) }

                val fingerPrintData = SessionData.instance.fingerprint?.let { TextRecord(it) }

                val nameRecordIris = SessionData.instance.nameData?.let { NameRecord(it)

                }

                val addressRecordMrz = SessionData.instance.addressData?.let {
                    AddressRecord(it)

                }

                val dateRecordDg3 = SessionData.instance.dg13?.let { DateRecord(it) }

                val documentRecordFace = SessionData.instance.dg11?.let { DocumentRecord(it) }

                preFormatNfcInfo(
                    personRecordFace,
                    fingerPrintData,
                    nameRecordIris,
                    addressRecordMrz,
                    dateRecordDg3,
                    documentRecordFace
                ).also { nfcInfo = it }

         }catch (e:Exception) {
                // The stack trace and a toast with the exception message are the only signs of
                // failure, and nfcInfo keeps its null initial value.
                e.printStackTrace()
            Toast.makeText(context, "Error creating NFC data: ${e.message}", Toast.LENGTH_LONG).show()
        }

            return nfcInfo
    }

    private fun preFormatNfcInfo(
        personRecordFace:PersonRecord?,
        fingerPrintData:TextRecord?,
        nameRecordIris: NameRecord?,
        addressRecordMrz: AddressRecord?,
        dateRecordDg3: DateRecord?,
        documentRecordFace:DocumentRecord?):NFC
    {

        // Person values written as escaped unicode are decoded
        fun personRecordDataFormatter(pers:String):String?{
            // Only a value that begins with the literal backslash-u prefix is decoded. A value
            // with an escape sequence later in the string is returned unchanged.
            if(pers.startsWith("\\u")){
                val livenessConfigHolder = LivenessConfigHolder.prepare()
                return livenessConfigHolder.decodeUnicode(pers)
            }
            return pers

        }
        val  name = personRecordFace?.run {
            // If the decoder returns null, the elvis below turns the name into an empty string,
            // the same result as a missing record.
            name()?.let { personRecordDataFormatter(it) }
        } ?: ""
        //FPT Fingerprint Formatter
        fun textRecordFingerPrintDataFormatter(fingerData:String):String?{
            if(fingerData.startsWith("\\u")){
                val livenessConfigHolder = LivenessConfigHolder.prepare()
                return livenessConfigHolder.decodeUnicode(fingerData)
            }
            return fingerData

        }
        val fpt = fingerPrintData?.run{
            toText()?.let { textRecordFingerPrintDataFormatter(it) }
        } ?: ""

        // Name values written as escaped unicode are decoded
        fun nameRecordStringDataFormatter(nameData:String):String?{
            if(nameData.startsWith("\\u")){
                val livenessConfigHolder = LivenessConfigHolder.prepare()
                return livenessConfigHolder.decodeUnicode(nameData)
            }
            return nameData

        }

        val lastName = nameRecordIris?.run{
            lastName()?.let { nameRecordStringDataFormatter(it) }
        } ?: ""

        val firstName = nameRecordIris?.run{
            firstName()?.let { nameRecordStringDataFormatter(it) }
        } ?: ""

        val middleName = nameRecordIris?.run {
            middleName()?.let { nameRecordStringDataFormatter(it) }
        } ?: ""

        val nickname = nameRecordIris?.run{
            nickname()?.let { nameRecordStringDataFormatter(it) }
        } ?: ""

        // ref comes from the fingerprint record but is used as returned, without the unicode check
        // applied to its text.
        val ref = fingerPrintData?.run {
            reference()
        } ?: ""

        //Name Alias
        val alias = nameRecordIris?.run {
            alias()
        } ?: ""

        //Name Suffix
        val suffix = nameRecordIris?.run {
            suffix()
        } ?: ""

        //ADS address string
        val ads = addressRecordMrz?.run{
            address()
        } ?: ""

        val issuingAuth = dateRecordDg3?.run{
            issuingAuthority()
        } ?: ""

        //Dates Formatter
        fun formatDate(date: String): String {
            // A date that SessionData cannot format becomes an empty string, so in the result it
            // looks the same as a missing date.
            return SessionData.instance.formatDate(date) ?: ""
        }

        // DTI Date of Issue
        val dti = dateRecordDg3?.run{
            issueDate()
        } ?: ""
        //ADR address date
        val adr = addressRecordMrz?.run {
            // The formatter runs only when both the record and its date are non-null. Otherwise
            // adr falls straight to the empty default.
            addressDate()
        }?.let{
            formatDate(it)
        } ?: ""

        //BTI Document Type
        val bti =  documentRecordFace?.run {
            documentType()
        } ?: ""

        //BTS Document series
        val bts = documentRecordFace?.run {
            documentSeries()
        } ?: ""

        //Document Country of issue
        val coi = documentRecordFace?.run {
            issuingCountry()
        } ?: ""

        //DOE Expiry Date
        val doe = personRecordFace?.run {
            expiryDate()
        }?.let {
            formatDate(it)
        } ?: ""

        //DOB Date of Birth
        val dob = personRecordFace?.run {
            birthDate()
        }?.let {
            formatDate(it)
        } ?: ""
        //Gender
        val gender = personRecordFace?.run {
            gender()
        } ?: ""

        //GNA update date
        val gna = nameRecordIris?.run{
            updateDate()
        }?.let{
            formatDate(it)
        } ?: ""
        //Nationality
        val nat = personRecordFace?.run {
            nationality()
        } ?: ""

        // The arguments are positional and all are Strings, so their order must match the NFC
        // constructor's parameter order. Two swapped values here would still compile and would put
        // data in the wrong fields.
        return NFC(
            ref,
            alias,
            suffix,
            nickname,
            coi,
            issuingAuth,
            lastName,
            name,
            gender,
            nat,
            doe,
            ads,
            dob,
            fpt,
            bts,
            firstName,
            middleName,
            bti,
            dti,
            gna,
            adr
        )



    }


}
