/*
 * Draws the translucent black top bar of an image viewer, in two forms: a bare bar with only a
 * back icon, and a full bar that fades in and out with a visibility state. The full bar shows the
 * focused image's title and subtitle between a back icon and a more-actions icon. Title and
 * subtitle are read through rememberDerivedStateOf on the focused-image state and handed as states
 * to private text composables, which draw a line only when the value is non-null.
 */
package gallery.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.chips.showVectorIcon
import app.ui.modifiers.titleContainer
import app.ui.modifiers.unboundedClickable
import app.compose.utils.rememberDerivedStateOf
import gallery.GalleryImage
import gallery.R

/**
 * Shared by both toolbars as the height of the content row; the full toolbar adds the status-bar
 * inset on top of it.
 */
internal val toolbarHeight = 56.dp

@Composable
fun EmptyToolbar(onBackClick: () -> Unit, modifier: Modifier = Modifier ) {
    Row(
        modifier
            .height(toolbarHeight)
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.6f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null, so screen readers get no label; the padded 24dp icon
        // carries the back click itself.
        showVectorIcon(
            R.drawable.ic_back,
            null ,
            Modifier
                .padding(start = 16.dp)
                .size(24.dp)
                .unboundedClickable(onClick = onBackClick),
            Color.White
        )
    }
}

@Composable
fun GalleryToolbar(
    visibilityState: State<Boolean>,
    focusedImage: State<GalleryImage>,
    modifier: Modifier,
    onBackClick: () -> Unit,
    onActionsClick: () -> Unit,
) {
    // Both derived states key on the same focused-image state, so the title and subtitle follow
    // whichever image is focused.
    val title = rememberDerivedStateOf(focusedImage) { focusedImage.value.title }
    val subtitle = rememberDerivedStateOf(focusedImage) { focusedImage.value.subtitle }

    AnimatedVisibility(
        visible = visibilityState.value,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
        label = "Toolbar visibility"
    ) {

        // Modifier order matters: statusBarsPadding comes before height, so the black background
        // covers the inset while the icons and text keep the full 56dp below it.
        Row(
            Modifier.background(Color.Black.copy(alpha = 0.6f)).statusBarsPadding().height(toolbarHeight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            showVectorIcon(R.drawable.ic_back, null, Modifier.padding(start = 16.dp).size(24.dp).unboundedClickable(onClick = onBackClick), Color.White)

            // weight(1f) gives the text column all the width left between the two icons, which
            // keeps the icons pinned to the edges however long the title is.
            Column(
                Modifier
                    .titleContainer()
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = 16.dp)
                , verticalArrangement = Arrangement.Center
                , horizontalAlignment = Alignment.Start
            ) {
                ImageTitle(title)
                ImageSubtitle(subtitle)
            }

            showVectorIcon(R.drawable.ic_more, null, Modifier.padding(end = 16.dp).size(24.dp).unboundedClickable(onClick = onActionsClick), Color.White)
        }
    }
}

@Composable
private fun ImageTitle(title: State<String?>?) {
    // A null state or null value draws nothing, so an image without a subtitle leaves its title
    // alone, centred vertically by Arrangement.Center.
    title?.value?.let { t ->
        Text(t, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium.copy(color = Color.White))
    }
}

@Composable
private fun ImageSubtitle(subtitle: State<String?>?) {
    subtitle?.value?.let { t ->
        Text(t, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium.copy(color = Color.White))
    }
}
