package app.passport

/** Flow switches shared by the screens: whether the chip reading was skipped. */
class LivenessConfigHolder {
    var isNfcSkipped: Boolean = false

    val enabled: Boolean get() = isNfcSkipped

    /** Turns text written as escaped unicode ("\u0623\u062d...") into its characters. */
    fun decodeUnicode(text: String): String =
        Regex("\\\\u([0-9a-fA-F]{4})").replace(text) { it.groupValues[1].toInt(16).toChar().toString() }

    companion object {
        @JvmField
        val instance = LivenessConfigHolder()

        @JvmStatic
        fun getInstance(): LivenessConfigHolder = instance

        @JvmStatic
        fun prepare(): LivenessConfigHolder = instance
    }
}
