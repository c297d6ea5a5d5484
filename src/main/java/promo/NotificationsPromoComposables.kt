package promo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belbero.pachca.R

/**
 * Provides the two composable slots of the notifications promo: a sample notification card for the
 * body and the label of its primary button.
 */
internal object NotificationsPromoComposables {
    /**
     * The card's title and description are literal sample strings, not string resources.
     */
    val textContent: @Composable (() -> Unit) = {
        showNotificationCard(
            imageDrawableRes = R.drawable.notification_preview_image,
            iconDrawableRes = R.drawable.notification_preview_icon,
            title = "Notification Title",
            description = "This is a sample notification description.",
        )
    }

    /**
     * The RowScope receiver lets this label sit inside a button's content row. Its onPrimary color
     * is meant for a primary-colored background.
     */
    val buttonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.notifications_promo_button),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
