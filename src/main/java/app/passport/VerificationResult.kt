package app.passport

/** Outcome of checking a chip's data against its security object. */
enum class VerificationResult {
    UNKNOWN;

    fun getVerificationResult(): VerificationResult = this
}
