/*
 * Application subclass that starts Koin at process start, then registers an activity lifecycle
 * tracker built from this application.
 */
package rentabex.verify.sdk.di

import android.app.Activity
import android.app.Application
import app.di.ActivityLifecycleTracker
import rentabex.verify.sdk.utils.KoinEnvironment

class MyApp : Application() {
    var currentActivity: Activity? = null
    override fun onCreate() {
        super.onCreate()
        // Koin is started before the tracker is registered, so it is ready before any activity
        // callback.
        KoinEnvironment.initKoin(this)
        registerActivityLifecycleCallbacks(
            ActivityLifecycleTracker(this)
        )
    }
}
