/*
 * Keeps one locale code in a private preferences file under a single key, and "sys_def" serves
 * both as the read fallback and as the value prepare() stores when the key is absent.
 */
package app.common

import android.content.Context
import android.content.SharedPreferences

class LocaleStore(context: Context) {
    val preferences: SharedPreferences =
        context.getSharedPreferences("sp", Context.MODE_PRIVATE)


    fun getPreferredLocale(): String {
        return preferences.getString("preferred_locale", "sys_def")!!

    }

    fun setPreferredLocale(localeCode: String) {
        // apply() makes the value visible to later reads right away and writes it to disk
        // asynchronously.
        preferences.edit().apply {
            putString("preferred_locale", localeCode)
        }.apply()
    }

    /** Stores the system default when no language has been chosen yet. */
    fun prepare() {
        if (!preferences.contains("preferred_locale")) setPreferredLocale("sys_def")
    }
}
