@file:JvmName("AttachInfo")

package graphics

import androidx.core.graphics.ColorUtils

/** [color] with its alpha replaced by [alpha] (0..255); LinkifyTextView's pressed-link highlight. */
fun withAlpha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)
