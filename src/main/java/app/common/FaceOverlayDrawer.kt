/*
 * Paints a dimmed overlay on a camera surface with a clear rounded window, a cornerColor outline
 * and white corner brackets, then sizes frameView to match that window. drawOverlay computes the
 * geometry into fields, locks the canvas, draws, posts the result and updates the layout.
 * drawCornerBrackets draws on the canvas that drawOverlay locked, so it only works within that
 * call.
 */
package app.common

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.SurfaceHolder
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import app.databinding.ActivityCameraXLiveBinding
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdkNew.R

class FaceOverlayDrawer(
    private val context: CameraXLiveActivity,
    private val holder: SurfaceHolder,
    private val binding: ActivityCameraXLiveBinding, // Binding
    private val aspectRatio: Double
) {
    private var frameHeight: Int = 0
    private var frameWidth: Int = 0
    private var frameLeft: Int = 0
    private var frameTop: Int = 0
    private var frameRight: Int = 0
    private var frameBottom: Int = 0
    private var frameSize: Int = 0
    /**
     * Set by lockCanvas in drawOverlay; drawCornerBrackets throws if it is called before any
     * drawOverlay has run.
     */
    private lateinit var canvas: Canvas

    fun drawOverlay(cornerColor: Int) {
        try {
            // width holds the preview's height and height holds its width; the frame math below
            // uses these swapped names.
            val width =
                binding.previewView.height// Get the height of the PreviewView
            val height =
                binding.previewView.width// Get the width of the PreviewView

            frameSize = if (width > height) height else width

            val margin = frameSize * 0.06 // 6% margin

            // Example: a 1080 x 1920 preview gives frameSize 1080, minus a 64 px margin, which
            // leaves 1016.
            frameSize -= margin.toInt()

            canvas = holder.lockCanvas()
            // Draw transparent overlay
            canvas.drawColor(
                ContextCompat.getColor(context, R.color.overlay_color),
                PorterDuff.Mode.SRC
            )
            // Set fixed frame position (Center the frame)
            val paint = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 3f
                color = cornerColor
            }

            frameRight = frameSize
            // With the same numbers, left is 1080 - 1016 = 64 and right is 1016, leaving 64 px on
            // each side of the view, which centers the frame.
            frameLeft = height - frameSize // Ensure the frame is centered

            // frameSize / 3 is integer division, so the frame is 2 * (frameSize / 3) tall, which
            // is 676 for 1016; aspectRatio only sets the vertical center at width / aspectRatio.
            frameTop = (width / aspectRatio - frameSize / 3).toInt() // Move the frame down

            frameBottom = (width / aspectRatio + frameSize / 3).toInt()

            frameHeight = frameBottom - frameTop

            frameWidth = (frameRight - frameLeft)

            // Draw the clear center with rounded corners
            val clearPaint = getClearPaint()

            val radius = 26f
            val gap = 18

            paint.strokeJoin = Paint.Join.ROUND
            // The brackets use the white paint from getPaint, not cornerColor, and sit 18 px
            // outside the window on every side.
            drawCornerBrackets(
                frameLeft - gap,
                frameTop - gap,
                frameRight + gap,
                frameBottom + gap,
                getPaint()
            )
            val transparentRect = RectF(
                frameLeft.toFloat(),
                frameTop.toFloat(),
                frameRight.toFloat(),
                frameBottom.toFloat()
            )
            // The CLEAR fill punches a transparent hole through the overlay; the outline is drawn
            // after it so that the clear does not erase the stroke's inner half.
            canvas.drawRoundRect(transparentRect, radius, radius, clearPaint)
            canvas.drawRoundRect(transparentRect, radius, radius, paint)

            holder.unlockCanvasAndPost(canvas) // Unlock canvas

            // 🔹 Now update the frame view to match the new frame size
            val layoutParams = RelativeLayout.LayoutParams(frameWidth, frameHeight)

            layoutParams.apply {
                topMargin = frameTop
                addRule(RelativeLayout.CENTER_HORIZONTAL) // Center horizontally
            }
            binding.frameView.layoutParams = layoutParams

            binding.frameView.invalidate()
        } catch (e: Exception) {
            // Any exception is only printed; the steps after the one that threw, such as the
            // frameView layout update, do not run.
            e.printStackTrace()
        }
    }

    private fun getClearPaint(): Paint {
        return Paint(Paint.DITHER_FLAG).apply {
            style = Paint.Style.FILL
            color = android.graphics.Color.WHITE
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }

    private fun getPaint(): Paint {
        return Paint().apply {
            style = Paint.Style.STROKE
            color = android.graphics.Color.WHITE
            strokeWidth = 4f
        }
    }

    /**
     * Each corner is two segments running 40 to 80 px from the corner along its edges, joined by a
     * quarter arc of radius 40. Example: left 46 puts the top-left horizontal segment at x 86 to
     * 126 and the arc from (46, top + 40) to (86, top).
     */
    fun drawCornerBrackets(l: Int, t: Int, r: Int, b: Int, paint: Paint) {
        val length = 80f
        val gap = 40f

        val left = l.toFloat()
        val top = t.toFloat()
        val right = r.toFloat()
        val bottom = b.toFloat()

        // Top-Left corner arc
        canvas.drawLine(left + gap, top, left + length, top, paint) // Horizontal top
        canvas.drawLine(left, top + gap, left, top + length, paint) // Vertical left
        // Android angles run clockwise from 3 o'clock, so a start of 180 with a sweep of 90 is the
        // top-left quarter; the other corners start at 270, 90 and 0.
        canvas.drawArc(
            RectF(left, top, left + gap * 2, top + gap * 2),
            180f,
            90f,
            false,
            paint
        )

        // Top-Right corner arc
        canvas.drawLine(right - gap, top, right - length, top, paint) // Horizontal top
        canvas.drawLine(right, top + gap, right, top + length, paint) // Vertical right
        canvas.drawArc(
            RectF(right - gap * 2, top, right, top + gap * 2),
            270f,
            90f,
            false,
            paint
        )

        // Bottom-Left corner arc
        canvas.drawLine(left + gap, bottom, left + length, bottom, paint) // Horizontal bottom
        canvas.drawLine(left, bottom - gap, left, bottom - length, paint) // Vertical left
        canvas.drawArc(
            RectF(left, bottom - gap * 2, left + gap * 2, bottom),
            90f,
            90f,
            false,
            paint
        )

        // Bottom-Right corner arc
        canvas.drawLine(right - gap, bottom, right - length, bottom, paint) // Horizontal bottom
        canvas.drawLine(right, bottom - gap, right, bottom - length, paint) // Vertical right
        canvas.drawArc(
            RectF(right - gap * 2, bottom - gap * 2, right, bottom),
            0f,
            90f,
            false,
            paint
        )
    }
}
