package app.extensions.android

import android.util.Size
import kotlin.math.max

/**
 * A size counts as valid if either side is positive, so 0x100 counts.
 */
val Size.isValid: Boolean
	get() = width > 0 || height > 0

val Size.maxDimension: Int
	get() = max(width, height)

/**
 * Scale down [this] [Size] to the [max] dimension while keeping the same aspect-ratio.
 *
 * @param strict If `true` this will scale up as well to satisfy the [max] dimension.
 */
fun Size.scaleToMax(max: Int, strict: Boolean = false): Size {
	val maxDimension = Math.max(width, height)
	// A size already smaller is returned unchanged unless strict. Equal to max still goes through
	// rescaling.
	return if (maxDimension < max && strict.not()) {
		this // Already within the range
	} else {
		// For example, 4000x3000 with max 1000 gives 1000x750. 0x0 yields 0x0 because NaN converts
		// to 0.
		Size(
			(width / maxDimension.toFloat() * max).toInt(),
			(height / maxDimension.toFloat() * max).toInt(),
		)
	}
}

/**
 * Calculate inSampleSize for [BitmapFactory.Options]
 */
fun Size.inSampleSize(max: Int): Int {
	var result = 1
	while (
		width / result > max ||
		height / result > max
	) {
		// Result is a power of two. For 4000x3000 with max 1000: 4000/2=2000, then 4000/4=1000,
		// which is not over max, so 4.
		result *= 2
	}
	return result
}
