/*
 * Shows a page's title and description in a block of fixed height, and cross-fades to the new
 * texts whenever the page passed in changes. The caller owns the current page. This composable
 * only resolves the page's two string resources and animates between the old and new content.
 */
package app.promo.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import animation.promoAnimationSpec
import app.ui.resources.StringResPair
import ui.theme.subtitleStyle

/**
 * The page is the animation key. A new page starts a transition only when it is not equal to the
 * previous one.
 */
@Composable
fun PromoHeadline(
    page: StringResPair,
    modifier: Modifier = Modifier
) {
    // The fade-in and fade-out run together with the same spec, so the outgoing and incoming texts
    // overlap for the whole transition.
    AnimatedContent(
        targetState = page,
        modifier = modifier,
        transitionSpec = {
            fadeIn(animationSpec = promoAnimationSpec()) togetherWith
                    fadeOut(animationSpec = promoAnimationSpec())
        },
        label = "Headline update"
    ) { targetPage ->
        Column(
            modifier = Modifier.height(170.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is capped at three lines. LineBreak.Heading evens out line lengths for
            // short headings.
            Text(
                text = stringResource(targetPage.titleRes),
                style = MaterialTheme.typography.headlineSmall.copy(lineBreak = LineBreak.Heading),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 3
            )
            // The 16 dp top padding is the only spacing between the title and the description
            // inside the 170 dp column.
            Text(
                text = stringResource(targetPage.descriptionRes),
                modifier = Modifier.padding(top = 16.dp),
                style = subtitleStyle(MaterialTheme.typography),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 3
            )
        }
    }
}
