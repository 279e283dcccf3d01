package app.passport

/** What a chip reading collected for the verification. */
class PassportData {
    var face: PassportFace? = null
        private set

    fun setFaceData(passportFace: PassportFace) {
        face = passportFace
    }
}
