/*
 * Shows an image's description as white text on a translucent dark panel that fades in and out and
 * can be tapped to expand. ImageDescription decides whether the panel is visible and passes the
 * text to ExpandableText. ExpandableText limits the text to three lines until a tap expands it.
 * Once expanded, the text scrolls inside the panel, and size changes animate from the bottom.
 */
package gallery.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun
ExpandableText(
    text: String,
    isCarouselVisible: State<Boolean>
) {
    // This is held outside the Box because both the Box's scroll switch and the Text's line limit
    // read it.
    var isExpanded by remember { mutableStateOf(false) }

    // Scrolling is on only while expanded, and clipToBounds keeps scrolled text inside the panel.
    // The 400 ms size animation is anchored at the bottom, so expanding or collapsing moves the
    // top edge while the bottom edge stays put.
    Box(
        modifier = Modifier
            .padding(top = toolbarHeight)
            .background(
                color = Color(
                    color = 0x99000000
                )
            )
            .navigationBarsPadding()
            .clipToBounds()
            .verticalScroll(rememberScrollState(), enabled = isExpanded)
            .animateContentSize(
                animationSpec = tween(400),
                alignment = Alignment.BottomCenter
            ),
        contentAlignment = Alignment.BottomStart
    ) {
        // Once any layout reports overflow, this stays true. The expanded layout has no line limit
        // and so no overflow, and resetting the flag then would disable the click needed to
        // collapse.
        var isTruncated by remember { mutableStateOf(false) }

        // When the carousel shows, the bottom padding becomes SelectedItemSize plus 24 dp instead
        // of 16 dp, so the last lines sit above the carousel.
        Text(
            modifier = Modifier
                .fillMaxWidth()
                // Toggling is only possible once the text has overflowed
                .clickable(
                    enabled = isTruncated,
                    onClick = {
                        isExpanded = !isExpanded
                    }
                )
                .padding(
                    start = 24.dp,
                    top = 16.dp,
                    end = 24.dp,
                    bottom = if (isCarouselVisible.value) SelectedItemSize + 24.dp else 16.dp
                ),
            text = text,
            style = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (isExpanded) Int.MAX_VALUE else 3,
            onTextLayout = { result ->
                isTruncated = isTruncated || result.hasVisualOverflow
            },
        )
    }
}

@Composable
fun ImageDescription(
    visibilityState: State<Boolean>,
    isCarouselVisible: State<Boolean>,
    descriptionState: State<String?>,
    modifier: Modifier
) {
    // A null description becomes empty, and an empty description keeps the panel hidden even when
    // visibilityState is true.
    val description = descriptionState.value ?: ""
    val isDescriptionVisible = visibilityState.value && description.isNotEmpty()

    // While hidden, the content leaves composition, so the expanded state is dropped and the text
    // starts collapsed the next time it is shown.
    AnimatedVisibility(
        modifier = modifier.windowInsetsPadding(WindowInsets.navigationBars),
        visible = isDescriptionVisible,
        enter = fadeIn(),
        exit = fadeOut(),
        label = "Image description visibility",
    ) {
        ExpandableText(
            text = description,
            isCarouselVisible = isCarouselVisible,
        )
    }
}
