/*
 * Keeps the camera screen binding; the context and converter aren't stored.
 */
package app.common

import android.content.Context
import app.databinding.ActivityCameraXLiveBinding

class ViewBindingHolder(
    context: Context,
    val binding: ActivityCameraXLiveBinding,
    textSizeConverter: DisplayUtils
)
