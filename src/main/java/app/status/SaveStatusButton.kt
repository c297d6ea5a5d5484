/*
 * Shows a floating confirm button only when the edited status differs from the saved one, fading
 * it in and out over 200 ms. The button sits above the keyboard or navigation bar. A tap sends the
 * change to the view model, either clearing or setting the status.
 */
package app.status

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbero.model.user.status.UserStatus
import org.joda.time.DateTime

@Composable
internal fun SaveStatusButton(
    status: UserStatus?,
    statusText: String,
    emoji: String?,
    expiresAt: DateTime?,
    viewModel: StatusesViewModel,
    modifier: Modifier = Modifier
) {
    // Shown when an existing title has been erased, or when there is text that differs from the
    // saved title, emoji or expiry. Example: saved "Busy" and text "" gives true; saved "Busy"
    // with the same emoji, expiry and text gives false.
    val shouldShowSaveButton = (status != null && statusText.isEmpty() && status.title.isNotEmpty())
            || (statusText.isNotEmpty() && (status == null || status.title != statusText || status.emoji != emoji || status.expiresAt != expiresAt))

    AnimatedVisibility(
        visible = shouldShowSaveButton,
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(200)),
        modifier = modifier
            .padding(16.dp)
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom)
            ),
    ) {
        FloatingActionButton(
            onClick = { updateStatus(statusText, emoji, viewModel) },
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
            content = ConfirmStatusButtonSingletons.content,
        )
    }
}

private fun updateStatus(
    statusText: String,
    emoji: String?,
    viewModel: StatusesViewModel,
) {
    // Clears only when both are empty strings; a null emoji with empty text still goes to
    // setStatus.
    if (statusText == "" && emoji == "") {
        viewModel.clearStatus()
    } else {
        viewModel.setStatus()
    }
}
