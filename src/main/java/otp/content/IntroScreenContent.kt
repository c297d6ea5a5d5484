/*
 * Draws the introductory step: a title and text at the top, an icon grid in the middle, and a
 * clickable wiki line and continue button at the bottom. The column fills the screen without
 * scrolling. Two equally weighted spacers share the leftover height, which centres the grid
 * between the upper text and the lower controls. Both user actions are passed in as callbacks:
 * onWiki for the wiki line and onContinue for the button.
 */
package otp.content

import account.settings.R
import account.settings.components.OtpAppIconsGrid
import account.settings.components.MainButton
import account.settings.components.OtpText
import account.settings.components.OtpTitle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import app.ui.modifiers.debouncedClickable

@Composable
fun IntroScreenContent(onContinue: () -> Unit, onWiki: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OtpTitle(stringResource(R.string.otp_intro_title))

        OtpText(stringResource(R.string.otp_intro_text))

        // This spacer and the one below have equal weight, so the free height is split evenly
        // around the grid.
        Spacer(modifier = Modifier.weight(1f))

        OtpAppIconsGrid()

        Spacer(modifier = Modifier.weight(1f))

        // Remembered so the same interaction source survives recomposition of this column.
        val interactionSource = remember { MutableInteractionSource() }

        // The whole text, both prefix and link, is the click target for onWiki. A null indication
        // means the tap shows no ripple.
        Text(
            text = buildAnnotatedString {
                append(stringResource(R.string.otp_intro_wiki_prefix))
                // Separates the prefix from the link so the two strings do not run together.
                append(" ")

                // Only the link span is drawn in the theme's primary colour and bold; the prefix
                // keeps the bodyLarge style.
                withStyle(
                    style = SpanStyle(
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    ),
                ) {
                    append(stringResource(R.string.otp_intro_wiki_link))
                }
            },
            modifier = Modifier.padding(16.dp).debouncedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onWiki,
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )

        MainButton(stringResource(R.string.otp_continue), onContinue)
    }
}
