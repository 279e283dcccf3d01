package rentabex.verify.sdk.model

/** Receives the outcome of `VerifySDKManager.initialize`. */
interface AuthCallback {
    fun initializeResponse(result: Boolean, message: String?)
}
