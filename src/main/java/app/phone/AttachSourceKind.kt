package app.phone

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * Colours of the current theme that text highlighting and Custom Tabs take, each read from its
 * theme attribute.
 */
enum class AttachSourceKind(@AttrRes private val attr: Int) {
    PRIMARY(android.R.attr.textColorPrimary),
    ACCENT(android.R.attr.colorAccent),
    TOOLBAR(android.R.attr.colorPrimary),
    NAVIGATION_BAR(android.R.attr.navigationBarColor);

    /**
     * The attribute's colour in [context]'s theme; 0 when the theme does not set it.
     */
    @ColorInt
    fun resolveColor(context: Context): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return 0
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }
}
