/*
 * Base activity that applies a stored locale before its resources exist, recreates itself when
 * that stored locale changes, and tracks connectivity through NoInternetDialog. attachBaseContext
 * reads the locale code from the "sp" preferences and overrides the configuration. onResume
 * compares the current code with the one read at attach time. connected comes from each listener
 * registration and becomes true again in onAvailable.
 */
package rentabex.verify.sdk.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.passport.LoggerFactory
import app.passport.NetworkListener
import app.common.LocaleUtils
import app.common.NoInternetDialog
import org.koin.core.component.KoinComponent
import app.common.LocaleStore

open class BaseActivity : AppCompatActivity(), KoinComponent, NetworkListener {


    protected lateinit var storage: LocaleStore
    private lateinit var oldPrefLocaleCode: String

    protected var connected = true
    protected val tag: String = "BaseActivity"
    protected val logger = LoggerFactory.getLogger(javaClass.simpleName)

    /**
     * Final, so subclasses cannot skip the locale override. applyOverrideConfiguration runs before
     * super.attachBaseContext, while the resources have not been created yet, which
     * ContextThemeWrapper requires.
     */
    final override fun attachBaseContext(newBase: Context) {
        // --- Initialize LocaleStore safely ---
        if (!::storage.isInitialized) {
            storage = LocaleStore(newBase)
        }
        storage.prepare()

        val prefs = newBase.getSharedPreferences(
            "sp",
            MODE_PRIVATE
        )
        // Falls back to "sys_def" when no preference is stored. The value is kept so that onResume
        // can detect a change.
        oldPrefLocaleCode = prefs.getString(
            "preferred_locale",
            "sys_def"
        )!!
        val locale = LocaleUtils.localeFromCode(oldPrefLocaleCode)
        val conf = LocaleUtils.createConfiguration(locale)
        applyOverrideConfiguration(conf)
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // connected takes the result of registering, and onResume repeats the same registration.
        connected = NoInternetDialog.registerNetworkListener(this, this)

        try {
            val activityInfo = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            // A labelRes of 0 means the manifest gives this activity no label resource, so the
            // default title stays.
            if (activityInfo.labelRes != 0) {
                setTitle(activityInfo.labelRes)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Apply RTL/LTR layout direction
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        } else {
            window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    override fun onResume() {
        // trigger re-check of connectivity & maybe re-create activity on locale change
        val newPrefs = getSharedPreferences("sp", MODE_PRIVATE)
        val newCode = newPrefs.getString(
            "preferred_locale",
            "sys_def"
        )!!
        // Recreating runs attachBaseContext again with the new code. Updating oldPrefLocaleCode
        // stops a repeat recreate on the next resume with the same value.
        if (oldPrefLocaleCode != newCode) {
            recreate()
            oldPrefLocaleCode = newCode
        }

        super.onResume()
        connected = NoInternetDialog.registerNetworkListener(this, this)
    }

    override fun onAvailable() {
        // when network comes back
        logger.info("onAvailable: ")
        connected = true
    }

    /**
     * Unregisters the listener that onCreate and onResume registered with this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        // clean up the listener
        NoInternetDialog.unregisterNetworkListener(this)
    }

}
