package core

import app.passport.SessionData

/** Gives the app key sent with every call after authentication. */
class AppKeyProvider private constructor() {
    /**
     * Reads SessionData on every call, so a key set after authentication is the one returned.
     */
    fun getAppKey(): String = SessionData.appKey

    companion object {
        private val instance = AppKeyProvider()
        fun getInstance(): AppKeyProvider = instance
    }
}
