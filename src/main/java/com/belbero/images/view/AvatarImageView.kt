/*
 * Draws an avatar with an optional online status dot near its lower-right edge. The dot radius,
 * ring width and color come from styled attributes read once in init. onMeasure places the dot
 * center from the measured size. When online is true, onDraw first clears a circle of dotRadius
 * plus ringWidth, then fills the smaller dot on top, which leaves a cleared ring of ringWidth
 * around it.
 */
package com.belbero.images.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.View.MeasureSpec.getSize
import com.google.android.material.imageview.ShapeableImageView
import image.AttachSourceKind
import image.LayoutRes
import image.ProcessingOptions
import kotlin.math.min
import kotlin.math.sqrt

class AvatarImageView @JvmOverloads constructor(
	context: Context, attributes: AttributeSet? = null, defStyleAttr: Int = LayoutRes.avatarImageViewStyle
) : ShapeableImageView(context, attributes, defStyleAttr) {

	/**
	 * The setter schedules a redraw through postInvalidate, which may also be called off the UI
	 * thread.
	 */
	var online: Boolean = false
		set(value) {
			field = value
			postInvalidate()
		}

	private val cutoutPaint: Paint
	private val dotPaint: Paint

	private val dotRadius: Float
	private val ringWidth: Float

	private val center = PointF()

	init {
		// Clears a transparent ring around the status dot
		cutoutPaint = Paint().apply {
			xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
			color = Color.TRANSPARENT
			style = Paint.Style.FILL
			isAntiAlias = true
		}
		dotPaint = Paint().apply {
			style = Paint.Style.FILL
			isAntiAlias = true
		}

		val array = context.obtainStyledAttributes(
			attributes, ProcessingOptions.avatarAttrs, defStyleAttr, AttachSourceKind.defaultAvatarStyle
		)

		// Missing dimension attributes default to 0, and the dot and ring then have no size.
		dotRadius = array.getDimension(ProcessingOptions.onlineRadius, 0F)
		ringWidth = array.getDimension(ProcessingOptions.onlineStrokeWidth, 0F)
		dotPaint.color = array.getColor(ProcessingOptions.onlineColor, Color.GREEN)

		array.recycle()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		if (!online) return

		canvas.drawCircle(center.x, center.y, dotRadius + ringWidth, cutoutPaint)
		canvas.drawCircle(center.x, center.y, dotRadius, dotPaint)
	}

	override fun onMeasure(widthSpec: Int, heightSpec: Int) {
		super.onMeasure(widthSpec, heightSpec)

		// Uses the measured size, not the measure-spec sizes. Example: 100 px square gives
		// radius ≈ 85.4, so the center is at (85.4, 85.4).
		val radius = min(measuredWidth, measuredHeight) * RADIUS_FACTOR
		center.set(radius, radius)
	}

	companion object {

		// Puts the dot on the avatar's round edge at 45 degrees
		private val RADIUS_FACTOR = ((sqrt(2.0) + 2) / 4).toFloat()
	}
}
