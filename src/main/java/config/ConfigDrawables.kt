package config

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** Drawables of the composer's buttons, read from resources; null when the id holds none. */
object ConfigDrawables {
    fun resolve(context: Context, @DrawableRes res: Int): Drawable? =
        if (res == 0) null else AppCompatResources.getDrawable(context, res)
}
