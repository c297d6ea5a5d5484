/*
 * Immutable list decoration options: shadows, a divider, per-side dp offsets and a background
 * color resource. Every option defaults to off or zero, except the background covering offsets.
 */
package app.listcontroller

import androidx.annotation.ColorRes

data class Decorations(
	val topShadow: Boolean = false,
	val bottomShadow: Boolean = false,
	val divider: Boolean = false,
	val dividerRespectsOffsets: Boolean = false,
	val bottomShadowRespectsOffsets: Boolean = false,
	val dividerLeftOffsetDp: Float = 0F,
	val dividerRightOffsetDp: Float = 0F,
	val topOffsetsDp: Float = 0F,
	val bottomOffsetsDp: Float = 0F,
	val leftOffsetsDp: Float = 0F,
	val rightOffsetsDp: Float = 0F,
	@ColorRes
	val backgroundColorRes: Int = 0,
	val backgroundColorIncludeOffsets: Boolean = true,
)
