/*
 * Draws the user screen's top bar: a back button, the user's name with the current tab's subtitle,
 * and a more-actions button that fades in and out. It reads LayoutState to fade the background and
 * title by offsetFraction and to pick the settled tab. It also writes the bar's total height back
 * to LayoutState: onSizeChanged stores the measured height in contentHeight, which restarts the
 * LaunchedEffect that adds the top inset. Clicks leave only as UserScreenAction values through
 * onUiEvent.
 */
package user.preview3

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.zIndex
import app.R
import app.compose.utils.NavbarIconButton
import app.compose.utils.navbarExtraInsets
import app.profile.ScreenState
import app.profile.UserScreenAction
import app.ui.compose.LoadingText
import app.ui.theme.navbarTitle
import app.ui.theme.navbarTitleCompact
import user.preview.ui.LayoutState

@Composable
internal fun UserScreenNavbar(
    layoutState: LayoutState,
    uiState: ScreenState, onUiEvent: (UserScreenAction) -> Unit,
) {
    // union keeps the larger value on each side, so the bar clears both the status bar and the
    // extra navbar insets.
    val insets = WindowInsets.statusBars.union(navbarExtraInsets)

    // Height in pixels, not counting the top inset. It stays 0 until the first measure, so the
    // first report is the inset alone.
    var contentHeight by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    // Reports the full navbar height, including the top inset, to the layout state.
    LaunchedEffect(insets, contentHeight, density) {
        // For example, a content height of 120 px and a top inset of 72 px give 192 px.
        layoutState.setHeight(contentHeight + insets.getTop(density))
    }

    // Modifier order matters here. The background comes before the inset padding, so it also
    // covers the status bar area. onSizeChanged comes after the inset padding, so it measures the
    // row plus its 8.dp vertical padding but not the inset.
    val rowModifier = Modifier
        .background(MaterialTheme.colorScheme.surface.copy(alpha = layoutState.offsetFraction))
        .zIndex(2f)
        .fillMaxWidth()
        .windowInsetsPadding(insets)
        .onSizeChanged {
            contentHeight = it.height
        }
        .padding(vertical = 8.dp)

    Row(modifier = rowModifier, verticalAlignment = Alignment.CenterVertically) {
        NavbarIconButton(
            icon = R.drawable.ic_back,
            onClick = {
                onUiEvent(UserScreenAction.ExitScreen)
            },
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(
            modifier = Modifier.width(24.dp),
        )
        // weight(1f) gives the title all width left between the buttons. The alpha matches the
        // background fade: fully hidden at fraction 0, opaque at 1.
        Column(modifier = Modifier.weight(1f).alpha(layoutState.offsetFraction)) {
            val titleStyle = MaterialTheme.typography.navbarTitle
            val compactTitleStyle = MaterialTheme.typography.navbarTitleCompact
            // Moves the title towards the compact style while a subtitle is shown.
            val subtitleFraction by animateFloatAsState(
                if (layoutState.settledTab.hasSubtitle) 1f else 0f,
                spring(dampingRatio = 1f),
            )
            // At a fraction of 0.5, a 20sp title and a 16sp compact title give 18sp. The text is
            // null whenever asContent() or user is null.
            LoadingText(
                text = uiState.asContent()?.user?.displayName(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = lerp(titleStyle.fontSize, compactTitleStyle.fontSize, subtitleFraction),
                textAlign = TextAlign.Start,
                lineHeight = lerp(titleStyle.lineHeight, compactTitleStyle.lineHeight, subtitleFraction),
                maxLines = 1,
                style = MaterialTheme.typography.navbarTitle,
            )
            showSpecialSubtitle(layoutState.settledTab)
        }
        // The button is hidden if rights are missing or hasAny is false. Below max offset it shows
        // on every tab; at max offset it shows only when the settled tab has actions.
        AnimatedVisibility(
            uiState.asContent()?.userRights?.hasAny == true && (layoutState.settledTab.hasActions || layoutState.isAtMaxOffset.not()),
            enter = fadeIn(tween(100)), exit = fadeOut(tween(100))
        ) {
            // The chosen action follows the visibility rule above: below max offset it opens user
            // actions, and at max offset it opens the settled tab's actions.
            NavbarIconButton(
                icon = R.drawable.ic_more,
                onClick = {
                    onUiEvent(
                        if (!layoutState.isAtMaxOffset) UserScreenAction.OpenUserActions
                        else UserScreenAction.OpenTabActions(layoutState.settledTab)
                    )
                },
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
