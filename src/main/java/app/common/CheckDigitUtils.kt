package app.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * MRZ helpers of the scan (ICAO 9303): marker search, OCR look-alike repair, check digits,
 * code and date cleaning.
 */
object CheckDigitUtils {

    private val toDigit = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8')
    private val toLetter = mapOf('0' to 'O', '1' to 'I', '2' to 'Z', '5' to 'S', '6' to 'G', '8' to 'B')

    /** True when the text holds MRZ fillers ("<<", or "«" as OCR reads them). */
    fun containsMrzMarker(text: String): Boolean = text.contains("<<") || text.contains('«')

    /**
     * Repairs the numeric fields (birth date, expiry date and their check digits) and the
     * nationality of an ID card's 30-character second line; returns "" when a check digit of the
     * repaired line does not hold. Other lengths are returned as they are.
     */
    fun normalizeMrz(line: String): String {
        if (line.length != 30) return line
        val chars = line.toCharArray()
        for (i in (0..6) + (8..14)) chars[i] = toDigit[chars[i]] ?: chars[i]
        for (i in 15..17) chars[i] = toLetter[chars[i]] ?: chars[i]
        val fixed = String(chars)
        val valid = isValid(fixed.substring(0, 6), fixed[6]) && isValid(fixed.substring(8, 14), fixed[14])
        return if (valid) fixed else ""
    }

    /** ICAO 9303 check digit: weights 7, 3, 1; digits count as such, A-Z as 10-35, '<' as 0. */
    private fun checkDigit(field: String): Int = field.foldIndexed(0) { i, sum, c ->
        val value = when (c) {
            in '0'..'9' -> c - '0'
            in 'A'..'Z' -> c - 'A' + 10
            else -> 0
        }
        sum + value * intArrayOf(7, 3, 1)[i % 3]
    } % 10

    private fun isValid(field: String, digit: Char): Boolean = digit.isDigit() && checkDigit(field) == digit - '0'

    /** The document number without fillers. */
    fun cleanDocumentNumber(documentNumber: String): String = documentNumber.replace("<", "").trim()

    /** A name or code field with fillers as spaces. */
    fun cleanName(name: String): String = name.replace('<', ' ').trim().replace(Regex(" +"), " ")

    /** A letter code (nationality, sex) with digits read for letters repaired and fillers dropped. */
    fun convertCode(code: String): String =
        code.map { toLetter[it] ?: it }.joinToString("").replace("<", "")

    /** An MRZ date (yyMMdd) with letters read for digits repaired; "" when it is no date. */
    fun convertDate(date: String): String {
        val fixed = date.map { toDigit[it] ?: it }.joinToString("")
        if (fixed.length != 6 || !fixed.all { it.isDigit() }) return ""
        val format = SimpleDateFormat("yyMMdd", Locale.US).apply { isLenient = false }
        return try {
            format.parse(fixed)
            fixed
        } catch (e: ParseException) {
            ""
        }
    }
}
