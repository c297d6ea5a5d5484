/*
 * Animates the subtitle whenever the selected PreviewTab changes. New content slides in from the
 * right and old content slides out to the left, each with a fade. Because the transform turns off
 * AnimatedContent's own size transform, animateContentSize on the container handles the size
 * change.
 */
package user.preview3

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.profile.PreviewTab

@Composable
fun showSpecialSubtitle(currentTab: PreviewTab) {
    AnimatedContent(
        targetState = currentTab,
        modifier = Modifier.animateContentSize(),
        transitionSpec = {
            slideTransition()
        },
        content = SpecialSubtitleHolder.lambda,
    )
}

/**
 * Returns the full content width unchanged, so entering content starts one width to the right.
 */
private val initialIdentity = { initial: Int -> initial }

private val targetNegate = { initial: Int -> -initial }

private fun AnimatedContentTransitionScope<PreviewTab>.slideTransition(): ContentTransform {
    // Infix togetherWith binds looser than +, so each side pairs its slide with its fade before
    // the two are joined.
    return (slideInHorizontally(
        initialOffsetX = initialIdentity,
    ) + fadeIn() togetherWith slideOutHorizontally(
        targetOffsetX = targetNegate
    ) + fadeOut()
            using null)
}
