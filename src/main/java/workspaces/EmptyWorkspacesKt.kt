/*
 * Renders a vertically scrolling screen for an empty workspace list: a title, an illustration, a
 * description and a create button, followed by a bordered bottom panel. That panel holds a
 * sentence naming the given email and a logout button. Callers pass in every callback, and the
 * only state kept here is the remembered scroll position. bottomText tags its single clickable
 * span with "email", and handleItemClick lets only a click on that span reach onEmail.
 */
package workspaces

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.R
import app.ui.compose.ClickableText
import components.PrimaryButton
import components.SecondaryButton
import components.TextItemType
import components.appendAction
import app.ui.chips.VectorIcon
import app.compose.utils.ListBottomSpacer

/**
 * Builds one centred sentence around the given email, with only its trailing action phrase
 * clickable, and reports clicks on that phrase through onClick.
 */
@Composable
fun bottomText(
  email: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The string reads prefix, space, email, suffix, space, action. The action is appended with the
  // value "email", which must match the check in handleItemClick or the link stops responding.
  val text =
    buildAnnotatedString {
      append(stringResource(R.string.bottom_text_prefix))
      append(" ")
      append(email)
      append(stringResource(R.string.bottom_text_suffix))
      append(" ")
      appendAction(stringResource(R.string.bottom_text_action), "email")
    }
  ClickableText(
    text = text,
    modifier = modifier,
    style =
      MaterialTheme
        .typography
        .bodyMedium
        .copy(
          textAlign = TextAlign.Center,
        ),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
  ) { item, value ->
    handleItemClick(onClick, item, value)
  }
}

/**
 * Filters clicks from ClickableText so that only the tagged action span triggers the callback.
 */
private fun handleItemClick(
  onClick: () -> Unit,
  item: TextItemType,
  value: String,
) {
  // A click on plain text, or on an action whose value is not "email", returns early. For example,
  // a click on the email address itself does nothing.
  if (!(item == TextItemType.ACTION && value == "email")) return
  onClick()
}

/**
 * Lays out the whole empty state. onCreate, onEmail and onLogout are forwarded unchanged to the
 * create button, the email link and the logout button.
 */
@Composable
fun emptyWorkspaces(
  email: String,
  onCreate: () -> Unit,
  onEmail: () -> Unit,
  onLogout: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier
      .verticalScroll(rememberScrollState()),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text(
      text = stringResource(R.string.empty_workspaces_title),
      modifier =
        Modifier.padding(
          start = 16.dp,
          top = 16.dp,
          end = 16.dp,
        ),
      color = MaterialTheme.colorScheme.onSurface,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.headlineSmall,
    )
    VectorIcon(
      R.drawable.empty_workspaces_image,
      modifier = Modifier.padding(32.dp).size(168.dp, 158.dp),
      tint = Color.Unspecified,
    )
    Text(
      text = stringResource(R.string.empty_workspaces_description),
      modifier =
        Modifier.padding(
          start = 16.dp,
          end = 16.dp,
          bottom = 8.dp,
        ),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.bodyMedium,
    )
    PrimaryButton(
      stringResource(R.string.empty_workspaces_create),
      onCreate,
      Modifier
        .padding(16.dp)
        .fillMaxWidth(),
    )
    Spacer(Modifier.weight(1f))
    // The offset is applied before the border, so the border and the panel's contents move down
    // together. Only the top corners are rounded.
    Column(
      Modifier
        .offset { oneDpOffset(this) }
        .border(
          1.dp,
          MaterialTheme.colorScheme.outlineVariant,
          RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        ),
    ) {
      // onEmail fires only through handleItemClick, never on a click anywhere else in this text.
      bottomText(email, onEmail, Modifier.padding(16.dp))
      SecondaryButton(
        stringResource(R.string.logout),
        onLogout,
        Modifier
          .padding(
            start = 16.dp,
            end = 16.dp,
            bottom = 16.dp,
          )
          .fillMaxWidth(),
      )
    }
    // Adds the shared list bottom spacing inside the scrolling column, below the panel.
    ListBottomSpacer()
  }
}

// Shifts the bottom panel down by 1dp.
private fun oneDpOffset(density: Density): IntOffset = with(density) { IntOffset(0, 1.dp.roundToPx()) }
