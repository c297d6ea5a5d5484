package app.notification

import androidx.annotation.ColorRes
import com.belbero.pachca.R

/**
 * Colour resources shared by notifications and their channels' light.
 */
internal object NotificationColors {

    @ColorRes
    val accent: Int = R.color.notification_accent
}
