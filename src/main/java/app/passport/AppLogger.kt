/*
 * Thin wrappers over Android's Log with a fixed tag per logger, plus a shared default logger and a
 * factory.
 */
package app.passport

import android.util.Log

class AppLogger(private val tag: String) {
    fun log(message: String) {
        Log.d(tag, message)
    }

    /**
     * Same as log, at debug level.
     */
    fun d(message: String) = log(message)

    fun info(message: String) {
        Log.i(tag, message)
    }

    companion object {
        /**
         * Shared logger under the tag "VerifySDK".
         */
        private val default = AppLogger("VerifySDK")
        fun log(message: String) = default.log(message)
    }
}

object LoggerFactory {
    /**
     * Returns a new logger on each call.
     */
    fun getLogger(tag: String): AppLogger = AppLogger(tag)
}
