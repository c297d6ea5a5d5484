/*
 * Defines three task priority levels, each tying a numeric index to color, label and icon
 * resources, and serializes them by index text. Helper methods turn those resource ids into values
 * through a Context.
 */
package com.belbero.model.task

import com.belbero.model.task.R
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Priority(
    val index: Int,
    @ColorRes val colorRes: Int,
    @StringRes val stringRes: Int,
    @DrawableRes val iconRes: Int
) {
    /**
     * NORMAL is serialized as "1", not "NORMAL".
     */
    @SerialName("1")
    NORMAL(
        1,
        R.color.priority_low,
        R.string.priority_normal,
        R.drawable.ic_priority_gray_24dp
    ),
    @SerialName("2")
    IMPORTANT(
        2,
        R.color.priority_medium,
        R.string.priority_important,
        R.drawable.ic_priority_secondary_24dp
    ),
    @SerialName("3")
    VERY_IMPORTANT(
        3,
        R.color.priority_high,
        R.string.priority_very_important,
        R.drawable.ic_priority_red_24dp
    );

    /**
     * Returns the resolved color int, not the resource id.
     */
    fun color(context: Context): Int = ContextCompat.getColor(context, colorRes)

    /**
     * Nullable because ContextCompat.getDrawable can return null.
     */
    fun icon(context: Context): Drawable? = ContextCompat.getDrawable(context, iconRes)

    /**
     * Gives the localized label; the enum's own name property still returns the constant name.
     */
    fun name(context: Context): String = context.getString(stringRes)
}
