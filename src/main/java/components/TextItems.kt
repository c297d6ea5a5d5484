package components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.material3.MaterialTheme
import app.ui.buttons.FilledButton
import app.ui.buttons.OutlinedButton

/**
 * The kinds of clickable pieces of a text: a link to open, or an action of the screen. Each piece
 * is a string annotation tagged with the kind's name, carrying the URL or the action's tag.
 */
enum class TextItemType { URL, ACTION }

/** Appends [text] as a link to [url]: underlined, tagged [TextItemType.URL]. */
@Composable
fun AnnotatedString.Builder.appendUrl(text: String, url: String) {
    pushStringAnnotation(TextItemType.URL.name, url)
    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)) { append(text) }
    pop()
}

/** Appends [text] as the action [tag]: in the primary colour, tagged [TextItemType.ACTION]. */
@Composable
fun AnnotatedString.Builder.appendAction(text: String, tag: String) {
    pushStringAnnotation(TextItemType.ACTION.name, tag)
    withStyle(SpanStyle(color = MaterialTheme.colorScheme.primary)) { append(text) }
    pop()
}

/** The screen's main action: a filled button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true) =
    FilledButton(text = text, modifier = modifier, enabled = enabled, onClick = onClick)

/** A second action beside the main one: an outlined button. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true) =
    OutlinedButton(text = text, modifier = modifier, enabled = enabled, onClick = onClick)
