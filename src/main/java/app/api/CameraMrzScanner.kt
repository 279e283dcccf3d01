/*
 * Pulls passport MRZ text out of ML Kit OCR results and turns it into document fields.
 * parseMrzBlocks takes each batch of text blocks and normalises every element longer than 30
 * characters. It tests each one against two layouts, keeps the first hit of each in firstMrzLine
 * and secondMrzLine, and pushes pieces of the P-prefixed line into SessionData. applyScanResult
 * depends on that state: it acts only once both lines are held. It converts fixed slices of
 * firstMrzLine and, if none comes back empty, writes them to the PageScanner and SessionData and
 * sets the view model flags to success.
 */
package app.api

import android.content.Context
import app.common.CheckDigitUtils
import app.model.CameraViewModel
import app.passport.PageScanner
import app.passport.SessionData
import com.google.mlkit.vision.text.Text
import rentabex.verify.sdkNew.R
import java.util.regex.Pattern

class CameraMrzScanner(
    private val cameraLiveData: CameraViewModel,
    private val scanDocument: PageScanner,
    private val context: Context
) {
    /**
     * Each is written only while it is empty, so the first match for its layout is kept across
     * frames; nothing in this class clears them.
     */
    private var firstMrzLine = ""
    private var secondMrzLine = ""

    // Helper function to clean the MRZ string
    private fun cleanMrz(mrz: String): String {
        // Keeps the first character. A later 'K' is dropped when it is the last character or when
        // both its neighbours are '<'. The regex then removes any remaining whole run of Ks.
        // Example: in "X<KK<Y" each K has a non-'<' neighbour and survives the loop, then the
        // regex strips "KK" to give "X<<Y".
        val result = StringBuilder()
        val length = mrz.length

        for (i in 0 until length) {
            val currentChar = mrz[i]

            if (i != 0) { // The first character is always kept
                if (currentChar != 'K') {
                    result.append(mrz[i])
                } else {
                    if (i == length - 1) { // Last character
                        if (mrz[i] != 'K') {
                            result.append(mrz[i])
                        }
                    } else {
                        if (mrz[i - 1] != '<' && mrz[i + 1] != '<') {
                            result.append(mrz[i])
                        } else if (mrz[i - 1] != '<' || mrz[i + 1] != '<') {
                            result.append(mrz[i])
                        }
                    }
                }
            } else {
                result.append(mrz[i])
            }
        }

        return result.toString().replace("\\bK+\\b".toRegex(), "")
    }

    fun parseMrzBlocks(blocks: List<Text.TextBlock>) {
        // The !! requires mrzLiveData to hold a value; for any other document type this method
        // does nothing.
        if (cameraLiveData.mrzLiveData.value!!.equals(
                context.getString(R.string.e_passport),
                ignoreCase = true
            )
        ) {
            for (block in blocks) { //for a single line or block of multiple lines
                for (line in block.lines) { // for each next line in block
                    for (element in line.elements) {
                        if (element.text.length > 30) {
                            try {
                                var countryCode =
                                    element.text.substring(10, 13)
                                // Zeros in the text at positions 10..12 become 'O' wherever that
                                // text occurs, e.g. "A0B" becomes "AOB".
                                var mrzLine = element.text.replace(countryCode, countryCode.replace("0", "O"))
                                mrzLine = mrzLine.replace("«", "<")


                                val pattern =
                                    Pattern.compile("([A-Z0-9<]{9})([0-9]{1})([A-Z]{3})([0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})")
                                val pattern2 =
                                    Pattern.compile("(P[A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{39})")

                                val matcher1 = pattern.matcher(mrzLine)
                                val matcher2 = pattern2.matcher(mrzLine)


                                // find() accepts the layout anywhere in the text, yet the raw
                                // element text is kept without these fixes, and applyScanResult
                                // slices it from index 0.
                                if (matcher1.find() && firstMrzLine.isEmpty()) {

                                    firstMrzLine = element.text
                                    SessionData.getInstance().nationality =
                                        firstMrzLine.replace("«", "<")

                                }
                                if (matcher2.matches() && secondMrzLine.isEmpty()) {
                                    var nVer = cleanMrz(mrzLine)
                                    SessionData.getInstance().gender = nVer
                                    // Strips the first five characters and the last one: a cleaned
                                    // "P<ABCXYZ<<QRS<" gives "XYZ<<QRS", which is stored as "XYZ
                                    // QRS", while "ABC" goes to phone and "P" to email. A line
                                    // cleaned to fewer than five characters throws into the catch.
                                    secondMrzLine = nVer.substring(5, nVer.length - 1)
                                    secondMrzLine = secondMrzLine.replace("<", " ")
                                    SessionData.getInstance().sessionId = secondMrzLine.trim { it <= ' ' }
                                    SessionData.getInstance().phone = nVer.substring(2, 5)
                                    SessionData.getInstance().email = nVer.substring(0, 1)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    fun applyScanResult() {
        if (firstMrzLine.isNotEmpty() && secondMrzLine.isNotEmpty()) {
            // Slices 0..8, 10..12, 13..18, 20 and 21..26; the 30-character minimum in
            // parseMrzBlocks keeps all of them in range.
            val number = firstMrzLine.substring(0, 9)
            val nationality = firstMrzLine.substring(10, 13)
            val dob = firstMrzLine.substring(13, 19)
            val sex = firstMrzLine.substring(20, 21)
            val expiry = firstMrzLine.substring(21, 27)
            // The raw expiry is written first, read back for conversion, then overwritten with the
            // converted date.
            cameraLiveData.passportExpiryDate.value = expiry
            val nationalityCode = CheckDigitUtils.convertCode(nationality)
            val birthDate = CheckDigitUtils.convertDate(dob)
            val sexCode = CheckDigitUtils.convertCode(sex)
            val expiryDate = CheckDigitUtils.convertDate(cameraLiveData.passportExpiryDate.value.toString())
            cameraLiveData.passportExpiryDate.value = expiryDate
            val documentNumber = number.replace("O", "0")
            // Any empty conversion leaves the success flags alone and only disables reading.
            if (documentNumber.isNotEmpty() && birthDate.isNotEmpty() && expiryDate.isNotEmpty() && nationalityCode.isNotEmpty() && sexCode.isNotEmpty()) {
                scanDocument.documentNumber = documentNumber
                scanDocument.birthDate = birthDate
                scanDocument.expiryDate = expiryDate
                SessionData.getInstance().fullName = documentNumber
                SessionData.getInstance().birthDate = birthDate
                SessionData.getInstance().expiryDate = expiryDate
                SessionData.getInstance().address = nationalityCode
                SessionData.getInstance().documentNumber = sexCode
                cameraLiveData.scanInProgress.value = (false)
                cameraLiveData.scanSuccess.value = (true)
                cameraLiveData.readEnabled.value = true
                cameraLiveData.verifyEnabled.value = (true)
            } else {
                cameraLiveData.readEnabled.value = false
            }
        } else {
            cameraLiveData.readEnabled.value = false
        }
    }

}
