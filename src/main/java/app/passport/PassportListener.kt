package app.passport

import rentabex.verify.sdk.model.Passport

/** Receives the reading progress and the document read from a chip. */
interface PassportListener {
    fun setProgress(progress: Int?)
    fun onPassportRead(passport: Passport?)
}
