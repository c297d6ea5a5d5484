/*
 * Small Android and coroutine helpers. They turn resource IDs into colors, color lists and
 * optionally tinted drawables. They also send or emit only non-null values, combine hashes, and
 * compare the running device's SDK_INT with API levels.
 */
package app.phone

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

fun Int.resolveColor(context: Context) =
    ContextCompat.getColor(context, this)

fun Int.colorStateList(context: Context): ColorStateList =
    ColorStateList.valueOf(
        ContextCompat.getColor(context, this)
    )

fun Int.tintedDrawable(
    context: Context,
    tintColorRes: Int = 0,
    tintMode: PorterDuff.Mode? = null
): Drawable? {
    // Resource ID 0 returns null before any lookup, and a null from getDrawable is returned as
    // null as well.
    if (this == 0) return null
    val drawable = context.getDrawable(this) ?: return null
    // A tint resource of 0 leaves the drawable's color untouched, and the tint mode is applied
    // whether or not a color was set.
    if (tintColorRes != 0) drawable.setTint(tintColorRes.resolveColor(context))
    if (tintMode != null) drawable.setTintMode(tintMode)
    return drawable
}

/**
 * Suspends until the flow emits its first non-null value, then stops collecting.
 */
suspend fun <T : Any> Flow<T?>.collectFirst(): T = filterNotNull().first()

suspend inline fun <T> SendChannel<T>.sendIfNotNull(value: T?) {
    if (value != null) send(value)
}

suspend inline fun <T> MutableSharedFlow<T>.emitIfNotNull(value: T?) {
    if (value != null) emit(value)
}

fun hashCodeOf(vararg objects: Any?): Int {
    // With no arguments the result is 0, while a single null argument gives 31 (31 * 1 + 0).
    if (objects.isEmpty()) return 0
    var result = 1
    for (element in objects) result =
        31 * result + (if (element == null) 0 else element.hashCode())
    return result
}

fun hashCodeLong(vararg objects: Any?): Long {
    if (objects.isEmpty()) return 0L
    var result = 1L
    // Uses the same combination in Long arithmetic, so the result wraps at 64 bits. Each element
    // hash is still a 32-bit Int widened to Long.
    for (element in objects) result =
        31L * result + (if (element == null) 0 else element.hashCode())
    return result
}

fun isAtLeastNougat(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

fun isAtLeastOreo(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}

fun isAtLeastPie(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}

fun isAtLeastQ(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}

fun isAtLeastTiramisu(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
}

// Build.VERSION_CODES.S_V2 (32)
fun isAtLeastS32(): Boolean {
    return Build.VERSION.SDK_INT >= 32 // Build.VERSION_CODES.S_V2
}

fun isAtLeastS(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}
