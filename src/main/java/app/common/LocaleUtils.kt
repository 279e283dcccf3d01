/*
 * Turns a stored locale code into a Locale and applies it to the app's resources. Layout direction
 * follows the locale, so Arabic switches views to right-to-left.
 */
package app.common

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.core.os.ConfigurationCompat
import java.util.Locale

object LocaleUtils {
    /**
     * Locale.setDefault always runs, but resources are reconfigured only when the locale strings
     * differ, compared without regard to case. For example, current "en_US" and preferred "ar"
     * differ, so a new configuration is pushed.
     */
    fun setAppLocale(baseContext: Context, prefLocaleCode: String) {
        val newLocale = localeFromCode(prefLocaleCode)
        val currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            baseContext.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            baseContext.resources.configuration.locale
        }
        Locale.setDefault(newLocale)
        if (!currentLocale.toString().equals(newLocale.toString(), ignoreCase = true)) {
            val configuration = createConfiguration(newLocale)
            baseContext.resources.updateConfiguration(configuration, baseContext.resources.displayMetrics)
        }
    }

    fun localeFromCode(localeCode: String?): Locale {
        // Any code other than "sys_def" becomes a Locale as written. "sys_def" uses the system
        // language if it appears in LanguageConfig.supportedLanguages, and English otherwise.
        if (localeCode != "sys_def") return Locale(localeCode)
        val systemLocale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)
        return if (LanguageConfig.supportedLanguages.contains(systemLocale?.language)) {
            Locale(systemLocale?.language ?: "en")
        } else {
            Locale("en")
        }
    }

    fun createConfiguration(locale: Locale): Configuration {
        val configuration = Configuration()
        // Setting the layout direction from the locale is what makes right-to-left languages
        // mirror the layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            configuration.setLocale(locale)
            val localeList = LocaleList(locale)
            // On API 26 and up, this also replaces the process-wide default locale list, not just
            // this configuration.
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
        } else {
            configuration.setLocale(locale)
        }
        return configuration
    }
}
