package app.passport

/** The verification case of the customer being verified and its images. */
class CustomerVerificationSession(
    var verificationCaseId: String? = null,
    var shouldSelfUpload: Boolean = false,
    var idImage: String? = null,
    var passportImage: String? = null
)
