/*
 * Converts dp values to pixels by multiplying by screen density and the user's font scale, then
 * rounding. The four alias methods all delegate to that one conversion. A companion function
 * paints the status bar white with dark icons on API 23 and above, using the insets controller on
 * API 30+ and the legacy view flag below that.
 */
package app.common

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

class DisplayUtils(val context: Context) {

    /**
     * scale a value to screen pixels using display density and font scale
     */
    fun dpToPx(dp: Int): Int {
        // Including fontScale makes the result grow with the system text-size setting, unlike a
        // plain dp conversion; for example, density 2.0 and fontScale 1.15 give a scale of 2.3.
        val scale = context.resources.displayMetrics.density * context.resources.configuration.fontScale
        // Adding 0.5 before truncating rounds positive results to the nearest integer: 10 dp at
        // scale 2.3 gives 23.0 + 0.5 = 23.5, which becomes 23; negative results truncate toward
        // zero instead.
        return (dp * scale + 0.5f).toInt()
    }

    fun dpToPixels(value: Int) = dpToPx(value)

    fun dimenToPx(rawDimen: Int) = dpToPx(rawDimen)

    fun toPixels(inputDp: Int) = dpToPx(inputDp)

    fun scaleToPx(baseVal: Int) = dpToPx(baseVal)

    companion object {
        /**
         * white status bar with dark status bar icons
         */
        fun applyTransparentStatusBar(activity: Activity) {
            // Below API 23 the method returns without changing the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val window = activity.window
                // The window must draw the system bar backgrounds itself for the statusBarColor
                // assignment to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = activity.resources.getColor(
                    android.R.color.white,
                    null
                )

                // set icons to dark mode (API 30+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Passing the same flag as both value and mask turns on only the
                    // light-status-bar bit; if insetsController is null, no icon change is made.
                    window.insetsController?.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                } else {
                    // fallback for API 23-29
                    activity.window.decorView.systemUiVisibility =
                        activity.window.decorView.systemUiVisibility or
                                // The OR keeps any visibility flags already set on the decor view.
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }
    }
}
