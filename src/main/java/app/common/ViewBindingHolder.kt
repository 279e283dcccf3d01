package app.common

import android.content.Context
import databinding.ActivityCameraXLiveBinding

class ViewBindingHolder(
    context: Context,
    val binding: ActivityCameraXLiveBinding,
    textSizeConverter: DimensionHelper
)
