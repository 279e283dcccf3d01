package app.passport

/** Outcome of a call to the verification server. */
sealed class ApiResult {
    open fun data(): Any? = null
    open fun errorMessage(): String? = null
}

class SuccessResult(val data: Any?) : ApiResult() {
    override fun data(): Any? = data
}

class ErrorResult(val message: String?) : ApiResult() {
    override fun errorMessage(): String? = message
}
