/*
 * Turns the OCR text of a camera frame into the fields of a three-line, 30-character MRZ and hands
 * them on for an NFC read. parseLines takes the text lines of one OCR result. It first waits for
 * an MRZ marker, then tests each cleaned line against patterns for the first, second and name
 * lines, and clears the matching needed flag in CameraViewModel as each kind is found. Found
 * values go to CameraViewModel and SessionData.getInstance(), so lines read in earlier calls still
 * count. Once all values are present, they are copied into PageScanner and the NFC scan is
 * started. detectDocumentType separately flags Omani identity and resident cards from raw text,
 * and removeFillers drops K characters next to fillers before any pattern is matched.
 */
package app.api

import app.common.CheckDigitUtils
import app.model.CameraViewModel
import app.passport.PageScanner
import app.passport.SessionData
import java.util.Locale
import java.util.Objects
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Parses OCR text of an MRZ, extracts key fields and stores them.
 */
class MrzTextParser(
    private val cameraXLiveData: CameraViewModel,
    private val scanDocument: PageScanner,
) {
    // The holder's sex from line 2, kept for frames that no longer read that line
    private var holderSex = ""

    /**
     * Parse MRZ lines and update state progressively.
     */
    fun parseLines(textAll: Array<String>) {
        // Line one is a document code letter, one more character, a three-letter code, a
        // nine-character document number and a check digit, 1+1+3+9+1 = 15 characters, which is
        // why only the first 15 characters are matched below.
        val mrzLine1 = Pattern.compile("([A|C|I][A-Z0-9<K]{1})([A-Z]{3})([A-Z0-9<]{9})([0-9]{1})")
        // Line two is exactly 30 characters: birth date YYMMDD, check digit, sex M/F/X, expiry
        // YYMMDD, check digit, three-letter nationality, 11 optional characters and a final check
        // digit; e.g. 8501012M3001015OMN<<<<<<<<<<<6 gives birth 850101, sex M and expiry 300101.
        val mrzLine2 = Pattern.compile(
            "([0-9]{6})([0-9]{1})([MFX]{1})([0-9]{6})([0-9]{1})([A-Z]{3})([A-Z0-9<]{11})([A-Z0-9<]{1})"
        )
        // The name line is letters, a filler, then letters and fillers; matches() below needs the
        // whole cleaned line to fit, so any digit or space rejects it.
        val mrzLine3 = Pattern.compile("([A-Z]+)<([A-Z<]+)")

        // Look for an MRZ marker if not yet ready.
        if (cameraXLiveData.isCameraReady().value == false) {
            // Joining with spaces lets the marker check see the whole frame's text at once;
            // because the test is == false, a null ready value skips both this step and parsing.
            val fullText = textAll.joinToString(" ")
            if (CheckDigitUtils.containsMrzMarker(fullText)) {
                cameraXLiveData.onDocumentDetected()
            }
        }

        // Parse MRZ lines while fields are still needed.
        if (cameraXLiveData.isCameraReady().value == true) {
            // The ready flag is read again instead of using else, so if it is true by now this
            // same frame is parsed; parsing runs only while at least one of the three lines is
            // still missing.
            if (cameraXLiveData.documentNumberNeeded().value == true || cameraXLiveData.line2Needed().value == true || cameraXLiveData.nameNeeded().value == true) {
                for (line in textAll) {
                    val readText = line.replace(" ","")
                    // Spaces are removed before removeFillers, so a K between space-separated
                    // fillers still sees '<' neighbours; « becomes '<' only afterwards, so
                    // removeFillers does not treat « as a filler.
                    val strings = removeFillers(readText).replace("«", "<")
                    val sb = StringBuilder(strings)
                    val mrzLine3Matches = mrzLine3.matcher(sb.toString())

                    if (mrzLine3Matches.matches() && cameraXLiveData.nameNeeded().value == true) {
                        // Fillers become spaces and the ends are trimmed, e.g. ALPHA<<BETA is
                        // stored as ALPHA  BETA with two spaces.
                        SessionData.getInstance().sessionId = sb.toString().replace("<"," ").replace("«"," ").trim { it <= ' ' }
                        // Remove the "NAME " prefix and turn spaces into fillers
                        var autoFix = StringBuilder(line.replace("NAME ","").replace(" ","<"))
                        // Built from the raw OCR line, not the cleaned one; e.g. ALPHA<<BETA (11
                        // characters) gets 19 fillers, while a line of 30 or more gives a diffSize
                        // of zero or less and the loop adds nothing.
                        var totalSize = 30;
                        var baseSize = autoFix.length
                        var diffSize = totalSize - baseSize
                        // Pad with fillers up to 30 characters.
                        for (index in 0 until diffSize) {
                            autoFix.append("<")
                        }
                        var nameLine = autoFix.toString()
                        // Cleaning after padding lets a K that was last now be judged by its
                        // neighbours: ABK is cut to AB on its own, but ABK<<< keeps the K, which
                        // has one '<' neighbour.
                        nameLine = removeFillers(nameLine)
                        SessionData.getInstance().issuingAuthority = nameLine.replace("«", "<")
                        cameraXLiveData.setNameNeeded(false);
                    }

                    // indexOf > 1 needs at least two characters before MN; e.g. AB0MN10 becomes
                    // ABOMN1O from the zero on, and the trailing-O step below turns its last
                    // character back into 0, giving ABOMN10.
                    val indexOf = sb.indexOf("MN")
                    var string = sb.toString()
                    // From a '0' right before "MN" on, zeros are read as the letter O.
                    if (indexOf > 1) {
                        if (sb[indexOf - 1] == '0') {
                            var indexOfZero = indexOf - 1
                            var firstPart = string.substring(0, indexOfZero)
                            val secondPart = string.substring(indexOfZero).replace("0", "O")
                            string = firstPart + secondPart
                        }
                    }
                    // A line that filler removal left empty holds nothing to read.
                    if (string.isEmpty()) continue
                    // A trailing letter O is read as the digit 0.
                    val lastChar = string[string.length - 1]
                    if (Character.isLetter(lastChar) && (lastChar == 'O' || lastChar == 'o')) {
                        val first = string.substring(0, string.length - 1)
                        string = first + "0"
                    }

                    // Pad a short line ending in a digit with fillers before its last character.
                    if (string.length in 25..29 && string[string.length - 1].isDigit()) {
                        // E.g. a 28-character line ending in 6 gets two '<' inserted before the 6,
                        // reaching 30 with that digit still last; lines under 25 or of 30 and more
                        // are left as they are.
                        val diffSize = 30 - string.length
                        // This builder shadows the outer sb only inside the block; the outer sb
                        // used for line one below keeps the cleaned text without the MN, O and
                        // padding changes.
                        val sb = StringBuilder(string)
                        for (index in 0 until diffSize) {
                            sb.insert(sb.length - 1, '<')
                        }
                        string = sb.toString()
                    }

                    // Normalize before matching the second line.
                    val normalized = CheckDigitUtils.normalizeMrz(string)
                    // Line two is matched on the normalized text, but the length test below is on
                    // string, so string itself must be 30 characters.
                    val mrzLine2Matches: Matcher = mrzLine2.matcher(normalized)

                    var textLine1 = sb.toString()
                    if (sb.length > 15) textLine1 = sb.substring(0, 15)

                    val mrzLine1Matches: Matcher = mrzLine1.matcher(textLine1)
                    val result1 = mrzLine1Matches.matches()
                    if (result1 && cameraXLiveData.documentNumberNeeded().value == true) {
                        // The outer sb is padded to 30 only when shorter, and the padded text is
                        // what goes into SessionData.
                        val diffSize = 30 - sb.length
                        for (index in 0 until diffSize) {
                            sb.append("<")
                        }
                        SessionData.getInstance().gender = sb.toString()
                        // Groups 1 to 3 always take part in a full match, so requireNonNull does
                        // not throw here.
                        var documentNumber : String = Objects.requireNonNull<String>(mrzLine1Matches.group(3))
                        cameraXLiveData.setDocumentNumber(CheckDigitUtils.cleanDocumentNumber(documentNumber))
                        SessionData.getInstance().phone = CheckDigitUtils.cleanName(Objects.requireNonNull<String>(mrzLine1Matches.group(2)))
                        SessionData.getInstance().email = mrzLine1Matches.group(1)
                        cameraXLiveData.setDocumentNumberNeeded(false)
                    }

                    val result2 = string.length == 30 && mrzLine2Matches.matches()
                    if (result2 && cameraXLiveData.line2Needed().value == true) {
                        val secondLine = CheckDigitUtils.normalizeMrz(string)
                        SessionData.getInstance().nationality = secondLine
                        cameraXLiveData.setBirthDate(mrzLine2Matches.group(1))
                        cameraXLiveData.setExpiryDate(mrzLine2Matches.group(4))
                        holderSex = mrzLine2Matches.group(3).orEmpty()
                        SessionData.getInstance().address = mrzLine2Matches.group(6)
                        cameraXLiveData.setLine2Needed(false)

                    }
                    // Once all three flags are cleared, the remaining lines of this frame are not
                    // examined.
                    if (cameraXLiveData.documentNumberNeeded().value == false && cameraXLiveData.line2Needed().value == false && cameraXLiveData.nameNeeded().value == false) break
                }
            }
        }
        // These SessionData values are checked as stored, not only as set in this call, so the
        // first, second and name lines may each come from a different frame.
        if (SessionData.getInstance().gender == null || SessionData.getInstance().nationality == null || SessionData.getInstance().issuingAuthority == null) {
            cameraXLiveData.setScanSucceeded(false)
            return;
        }

        // A document no longer detected resets the three values and all three needed flags, so
        // following frames read every line again; a null detected value falls through to the later
        // branches.
        if (cameraXLiveData.documentDetected().value == false) {
            cameraXLiveData.setDocumentNumber(null)
            cameraXLiveData.setBirthDate(null)
            cameraXLiveData.setExpiryDate(null)
            cameraXLiveData.setDocumentNumberNeeded(true)
            cameraXLiveData.setLine2Needed(true)
            cameraXLiveData.setNameNeeded(true)
            cameraXLiveData.setScanSucceeded(false)

        } else if ( cameraXLiveData.expiryDate().value == null || cameraXLiveData.expiryDate().value!!.isEmpty() ) {
            cameraXLiveData.setScanSucceeded(false)
        } else if (cameraXLiveData.documentDetected().value == true &&
            Objects.requireNonNull<String>(cameraXLiveData.fullName().value).isNotEmpty() &&
            Objects.requireNonNull<String>(cameraXLiveData.birthDate().value).isNotEmpty()) {
            // The requireNonNull calls in the condition above run outside this try, so a null full
            // name or birth date throws NullPointerException to the caller instead of failing the
            // scan.
            try {
                // Lock and load all parsed fields before starting NFC.
                val fullName = cameraXLiveData.fullName().value
                val birthDate = cameraXLiveData.birthDate().value
                val expireDate = cameraXLiveData.expiryDate().value
                if (expireDate!!.isEmpty()) {
                    cameraXLiveData.setScanSucceeded(false)
                } else {
                    scanDocument.documentNumber = fullName
                    scanDocument.birthDate = birthDate
                    scanDocument.expiryDate = expireDate

                    SessionData.getInstance().fullName = fullName
                    SessionData.getInstance().birthDate = birthDate
                    SessionData.getInstance().expiryDate = expireDate
                    SessionData.getInstance().documentNumber = holderSex

                    // If any of these calls throws, the catch marks the scan failed, yet the
                    // values already copied to scanDocument and SessionData stay set.
                    cameraXLiveData.saveSessionData()
                    cameraXLiveData.startNfcScan()
                    cameraXLiveData.setScanSucceeded(true)
                    cameraXLiveData.onMrzParsed()
                    cameraXLiveData.onScanFinished()
                 }
            } catch (e: Exception) {
                e.printStackTrace()
                cameraXLiveData.setScanSucceeded(false)
            }
        } else {
            cameraXLiveData.setScanSucceeded(false)
        }
    }
    /**
     * Detects an Omani identity or resident card from OCR text.
     */
    fun detectDocumentType(originalText: String) {
        // Spaces and newlines are removed and the text uppercased, e.g. Sultanate of
        // Oman\nIdentity Card becomes SULTANATEOFOMANIDENTITYCARD, so the tests below ignore
        // layout and case.
        val cardType = originalText.replace(" ","").uppercase(Locale.getDefault()).replace("\n", "").uppercase(Locale.getDefault())

        if (cardType.contains("SULTANATEOFOMAN") && (cardType.contains("IDENTITYCARD") || cardType.contains("RESIDENTCARD"))) {
            cameraXLiveData.fullNameData.value = null
            cameraXLiveData.birthDateData.value = null // Reset birthDate data to null
            cameraXLiveData.expiryDateData.value = null // Reset expiryDate data to null
            cameraXLiveData.cardTypeDetectedData.value = true
            // Each flag comes from its own contains test, so text naming both card types sets both
            // to true.
            cameraXLiveData.identityCardData.value = cardType.contains("IDENTITYCARD")
            cameraXLiveData.residentCardData.value = cardType.contains("RESIDENTCARD")
            cameraXLiveData.cardKnownData.value = true
            cameraXLiveData.omanCardData.value = true;
        }else{
            cameraXLiveData.omanCardData.value = false;
        }
        // The pending flag is cleared whether or not a card was found.
        cameraXLiveData.scanPendingData.value = false;
    }

    companion object {

        /**
         * Drops 'K' characters that stand between two '<' fillers and stand-alone runs of 'K'.
         *
         * @param s original MRZ line
         * @return filtered string
         */
        @JvmStatic
        fun removeFillers(s: String): String {
            val sb = StringBuilder()
            for (i in s.indices) {
                // The loop always keeps the first character, though the final regex can still
                // remove a leading K run, e.g. K<ABC ends as <ABC.
                if (i == 0) {
                    sb.append(s[i])
                    continue
                }
                if (s[i] == 'K') {
                    // Drop the char only if both neighbours are "<".
                    if (i == s.length - 1) {
                        // A K in the last position past index 0 is never appended, e.g. ABCK gives
                        // ABC.
                        if (s[i] != 'K') {
                            sb.append(s[i])
                        }
                    } else if (s[i - 1] != '<' && s[i + 1] != '<') {
                        sb.append(s[i])
                    } else if (s[i - 1] == '<' && s[i + 1] == '<') {
                        // do nothing
                    } else {
                        // A K with exactly one '<' neighbour is kept at this stage.
                        sb.append(s[i])
                    }
                } else {
                    sb.append(s[i])
                }
            }
            // Word boundaries sit between letters or digits and '<', so only K runs touching no
            // letter or digit are removed; e.g. <KK< survives the loop, since each K has one '<'
            // neighbour, and ends here as <<.
            return sb.toString().replace("\\bK+\\b".toRegex(), "")
        }
    }

}
