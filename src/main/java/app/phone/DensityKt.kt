package app.phone

import android.content.res.Resources
import android.util.TypedValue

/**
 * Умножает значение на переданную плотность экрана [density].
 */
fun Float.scaleByDensity(density: Float) = this * density

/**
 * Умножает значение на переданную плотность экрана [density] и отбрасывает дробную часть.
 */
fun Int.scaleIntByDensity(density: Float) = (this * density).toInt()

/**
 * Переводит dp в px по плотности экрана из [resources] (по умолчанию [Resources.getSystem]).
 */
fun Float.dpToPx(resources: Resources = Resources.getSystem())
        = this * resources.displayMetrics.density

/**
 * Переводит dp в px по плотности экрана из [resources] (по умолчанию [Resources.getSystem]),
 * дробная часть отбрасывается.
 */
fun Int.dpToPxInt(resources: Resources = Resources.getSystem())
        = (this * resources.displayMetrics.density).toInt()

/**
 * Unlike dpToPx, sp also applies the user's font scale. 10 sp at density 2 and font scale 1.3
 * gives 26 px.
 */
fun Float.spToPx(resources: Resources): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, resources.displayMetrics)
