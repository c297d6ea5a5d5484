package app.extensions.android

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * The colour that [attr] gives in [context]'s theme: a colour value as it is, a colour resource
 * resolved. 0 (transparent) when the theme does not set it.
 */
@ColorInt
fun resolveAttribute(@AttrRes attr: Int, context: Context): Int {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) return 0
    return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
}
