/*
 * Just before the overlay's first draw, reads its measured height, unregisters itself so this runs
 * once, and pulls the container up by a twelfth of that height.
 */
package app.common

import android.view.ViewTreeObserver
import android.widget.RelativeLayout

class ScanPreDrawListener(
    val host: ViewBindingHolder,
    val marginCalculator: DisplayUtils
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        val height = host.binding.overlay.height
        host.binding.overlay.viewTreeObserver.removeOnPreDrawListener(this)
        val params = host.binding.container.layoutParams as RelativeLayout.LayoutParams
        // Integer division: a 600 px overlay gives a top margin of -50; anything under 12 px gives
        // 0.
        params.setMargins(0, -(height / 12), 0, 0)
        host.binding.container.layoutParams = params
        return true
    }
}
