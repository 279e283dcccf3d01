/*
 * Lifecycle callbacks that track the resumed activity in MyApp.currentActivity and clear it when
 * that activity is destroyed.
 */
package app.di

import android.app.Activity
import android.app.Application
import android.os.Bundle
import rentabex.verify.sdk.di.MyApp

/** Keeps [MyApp.currentActivity] on the activity in front. */
class ActivityLifecycleTracker(private val app: MyApp) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    /**
     * The last activity to resume wins.
     */
    override fun onActivityResumed(activity: Activity) {
        app.currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Cleared only when the destroyed activity is still current, so destroying an activity in the
     * background keeps the front one.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (app.currentActivity === activity) app.currentActivity = null
    }
}
