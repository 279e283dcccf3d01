package app.passport

/**
 * The kinds of files uploaded for a verification. [type] is the name the server files an upload
 * under; the document images and their older names point at the same artifact.
 */
enum class ArtifactType(val type: String) {
    FRONT("frontImage"),
    BACK("backImage"),
    FACE("faceImage"),
    OCR("ocrImage"),
    LIVENESS_VIDEO("livenessVideo"),
    LIVENESS_FRAME("livenessImage"),
    NFC_IMAGE("nfcImage"),
    SIGNATURE_IMAGE("signatureImage");

    val key: String get() = type

    fun value(): String = type

    companion object {
        val FRONT_IMAGE = FRONT
        val BACK_IMAGE = BACK
        val FACE_IMAGE = FACE
        val LIVENESS_IMAGE = LIVENESS_FRAME
        val PASSPORT_IMAGE = FRONT
        val ID_CARD_IMAGE = FRONT
    }
}
