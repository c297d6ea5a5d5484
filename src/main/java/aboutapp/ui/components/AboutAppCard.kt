/*
 * Builds a rounded, full-width card with an animated image at the top, then a centered title and a
 * link text, then a divider. The title comes from a string resource and the link comes from the
 * caller. Tapping the link passes it and a copied-message resource to the clipboard helper. That
 * call uses the context read during composition.
 */
package aboutapp.ui.components

import aboutapp.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.extensions.android.copyToClipboard

@Composable
fun PachcaCard(pachcaUrl: String = "") {
    // Read here because the click lambda runs outside composition, where composition locals cannot
    // be read.
    val context = LocalContext.current
    // Resolved during composition and reused as the title text, so it follows configuration
    // changes on recomposition.
    val titleSource = stringResource(R.string.about_app_card_title)

    // The card's content lays its children out as a column, so the padded column and the divider
    // below it stack vertically inside the card.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        modifier = Modifier
            .fillMaxWidth(),
    ) {
        // 32dp horizontal and 24dp vertical padding keep the image and text away from the card
        // edges, and every child is centered horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            AnimatedImage()
            // The 24dp top padding separates the text block from the image; the outer column
            // centers this row, so Start only places its single child at the row's own start.
            Row(
                modifier = Modifier.padding(top = 24.dp),
                horizontalArrangement = Arrangement.Start
            ) {
                // The fixed 56dp height with centered arrangement keeps both lines centered in
                // that band whatever their size, and taller text is limited by it.
                Column(
                    modifier = Modifier
                        .height(56.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = (titleSource),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shows the caller's link as given, and the whole text area is the click
                    // target.
                    Text(
                        text = pachcaUrl,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .clickable {
                                // Copies the full link; the confirmation says the link was copied.
                                context.copyToClipboard(pachcaUrl, R.string.about_app_link_copied)
                            },
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
        // Placed after the padded column, so it spans the card's full width with 8dp above and
        // below and no horizontal inset.
        HorizontalDivider(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )
    }
}
