/*
 * Draws a rounded stroke and then erases a rectangle from it with a DST_OUT paint. The erase only
 * affects the ring because drawing happens inside a separate layer: a hardware layer on the host
 * view when the callback is a View, otherwise a canvas layer saved and restored around the
 * drawing. The stroke rectangle is computed in setBounds from the stroke width and insets, while
 * the cut rectangle comes from setClearArea; both setters for appearance trigger a redraw.
 */
package app.ui.widgets

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/**
 * Rounded ring drawable with an optional rectangular area cut out of it.
 */
class CutoutRingDrawable : Drawable() {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth
    }

    private val strokeBounds = RectF()

    /**
     * DST_OUT removes destination pixels wherever this paint draws.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        color = Color.WHITE // opaque, so that DST_OUT fully clears the area
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val clearBounds = RectF()

    private var layerCount: Int = 0
    private var cornerRadius: Float = 0f

    /**
     * The cut spans start to start+width horizontally from the top edge; for start 10, width 30,
     * height 4 it covers 10,0 to 40,4.
     */
    fun setClearArea(enabled: Boolean, start: Float, width: Float, height: Float) {
        if (enabled) {
            clearBounds.set(start, 0f, width + start, height)
        } else {
            clearBounds.setEmpty()
        }
        invalidateSelf()
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
        invalidateSelf()
    }

    private var topInset: Float = 0f
    private var bottomInset: Float = 0f

    private fun restoreLayerIfNeeded(canvas: Canvas) {
        // no need to restore layer when we use view's layer
        if (!callback.hostIsView()) {
            canvas.restoreToCount(layerCount)
        }
    }

    private fun saveLayer(canvas: Canvas) {
        // The returned count is kept so restoreToCount can unwind exactly this layer.
        layerCount = canvas.saveLayer(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), null)
    }

    private fun beginLayer(canvas: Canvas) {
        if (callback.hostIsView()) {
            // if they provide us with view, we will enable extra layer there instead of ours
            callback?.let { it as? View }?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            saveLayer(canvas)
        }
    }

    private fun Callback?.hostIsView() = this is View

    override fun draw(canvas: Canvas) {

        // The layer must exist before drawing, otherwise the cut would erase whatever lies beneath
        // the drawable.
        beginLayer(canvas)
        canvas.drawRoundRect(strokeBounds, cornerRadius, cornerRadius, strokePaint)
        canvas.drawRect(clearBounds, clearPaint)
        restoreLayerIfNeeded(canvas)
    }

    override fun setAlpha(alpha: Int) = Unit

    override fun setColorFilter(colorFilter: ColorFilter?) = Unit

    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.UNKNOWN

    var strokeColor: Int
        set(value) {
            strokePaint.color = value
            invalidateSelf()
        }
        get() = strokePaint.color

    var strokeWidth: Float
        set(value) {
            strokePaint.strokeWidth = value
            invalidateSelf()
        }
        get() = strokePaint.strokeWidth

    /**
     * Insets the stroke by its width on each side; bounds 0,0,100,40 with width 2 and no insets
     * give 2,2,98,38.
     */
    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        super.setBounds(left, top, right, bottom)
        strokeBounds.set(
            left + strokeWidth,
            top + strokeWidth + topInset,
            right - strokeWidth,
            bottom - strokeWidth - bottomInset
        )
    }
}
