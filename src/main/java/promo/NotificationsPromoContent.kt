/*
 * Builds the notifications promo in Compose: showNotificationCard draws a rounded sample
 * notification card, and showNotificationScreen lays out a full-screen column with content from
 * NotificationsPromoComposables, two centered texts and a continue button. Each button click
 * checks the notification permission at that moment; if it is already held, or isAtLeastTiramisu()
 * returns false, onContinueClick runs at once. Otherwise the system permission request is
 * launched, and its result callback calls onContinueClick whatever the answer. The launcher is
 * registered during composition by rememberLauncherForActivityResult, so it exists before any
 * click can use it.
 */
package promo

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.phone.isAtLeastTiramisu
import com.belbero.pachca.R
import notification.settings.repository.NotificationSettingsStore

/**
 * A sample notification as the promo shows it: the app icon, a title and a text, and an image
 * below them.
 */
@Composable
fun showNotificationCard(
    imageDrawableRes: Int,
    iconDrawableRes: Int,
    title: String,
    description: String,
) {
    // Modifier order matters here: the first padding insets the card from the screen edges, clip
    // and background then shape the filled area, and the last padding keeps the content inside the
    // rounded corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(16.dp)
    ) {
        // The icon and the text block sit side by side, centered vertically so a two-line text
        // block stays level with the 24 dp icon.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(iconDrawableRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // The 12 dp start padding is the gap between icon and texts, and the title is stacked
            // above the description.
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleSmall)
                Text(text = description, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Crop fills the fixed 120 dp box at full width and cuts off what does not fit rather than
        // letterboxing; the clip comes after the size, so the rounded corners apply to the cropped
        // box.
        Image(
            painter = painterResource(imageDrawableRes),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(8.dp))
        )
    }
}

/**
 * The notifications promo: the sample notification, why to allow notifications, and a button that
 * asks for the notification permission (from Android 13, when not granted yet) and then continues
 * whatever the answer. [notificationPromoDependency] is the settings store the promo belongs to;
 * the permission itself is the system's.
 */
@Composable
fun showNotificationScreen(
    notificationPromoDependency: NotificationSettingsStore,
    onContinueClick: () -> Unit,
) {
    // Read during composition because the click lambda cannot read composition locals; the
    // permission check runs against this context.
    val context = LocalContext.current
    // The callback ignores the granted flag, so both a grant and a denial lead to onContinueClick.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onContinueClick() }

    // Arrangement.Center together with the two weighted spacers splits the spare height equally
    // above the texts and between the texts and the button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Spacer(modifier = Modifier.weight(1f))
        // Drawn above the title text.
        NotificationsPromoComposables.textContent()
        Text(
            text = stringResource(R.string.notifications_promo_title),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp)
        )
        Text(
            text = stringResource(R.string.notifications_promo_subtitle),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
        )
        // Takes the same share of spare height as the first spacer, which pushes the button toward
        // the bottom of the screen.
        Spacer(modifier = Modifier.weight(1f))
        // The || short-circuits: when isAtLeastTiramisu() is false the permission counts as
        // granted and checkSelfPermission is never called.
        Button(
            onClick = {
                val granted = !isAtLeastTiramisu() || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    // No dialog appears, for example when the user already allowed notifications
                    // earlier.
                    onContinueClick()
                } else {
                    // onContinueClick is not called here; it runs later from the launcher's result
                    // callback.
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            },
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            content = NotificationsPromoComposables.buttonContent
        )
    }
}
