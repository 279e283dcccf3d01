package app.passport

import java.text.SimpleDateFormat
import java.util.Locale

/** Turns the chip's dates into dd/MM/yyyy text. */
object DateUtils {
    private fun reformat(date: String?, pattern: String): String? {
        if (date.isNullOrEmpty()) return null
        val parsed = SimpleDateFormat(pattern, Locale.US).parse(date) ?: return null
        return SimpleDateFormat("dd/MM/yyyy", Locale.US).format(parsed)
    }

    /** An MRZ date (yyMMdd). */
    fun toDisplayDate(date: String?): String? = reformat(date, "yyMMdd")

    /** A full date (yyyyMMdd), as DG11 and DG12 keep them. */
    fun toFullDate(date: String?): String? = reformat(date, "yyyyMMdd")
}
