package app.phone

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The colour of this colour resource in [context]'s theme.
 */
fun @receiver:ColorRes Int.resolveColor(context: Context): Int = ContextCompat.getColor(context, this)
