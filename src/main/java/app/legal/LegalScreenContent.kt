/*
 * Draws the consent form purely from a LegalState and sends every change back through its
 * callbacks, keeping no state of its own. From top to bottom it shows a back bar, a title and
 * description, and an image that is visible only once the documents are accepted. A bordered panel
 * then holds a required checkbox whose text links to the privacy policy and the terms, an optional
 * mail checkbox, and a continue button. The button is enabled only while the documents are
 * accepted, so the mail choice never blocks continuing. Link taps open in a custom tab, and an
 * empty URL is skipped.
 */
package app.legal

import account.LegalState
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.ui.compose.SimpleAppbar
import components.PrimaryButton
import components.appendUrl
import app.phone.openInCustomTab
import app.compose.utils.ListBottomSpacer
import app.R

@Composable
fun LegalScreenContent(
  state: LegalState,
  onAcceptMail: (Boolean) -> Unit,
  onAcceptDocs: (Boolean) -> Unit,
  onBack: () -> Unit,
  onContinue: () -> Unit
) {
  val context = LocalContext.current
  Column(
    modifier = Modifier
      .widthIn(max = 640.dp)
      .verticalScroll(rememberScrollState()),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    SimpleAppbar(title = "", onNavigationClick = onBack)
    Text(
      text = stringResource(R.string.legal_title),
      style = MaterialTheme.typography.headlineSmall,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp)
    )
    Text(
      text = stringResource(R.string.legal_description),
      style = MaterialTheme.typography.bodyMedium,
      textAlign = TextAlign.Center,
      modifier = Modifier.padding(start = 16.dp, top = PADDING.dp, end = 16.dp, bottom = 24.dp)
    )

    Spacer(modifier = Modifier.weight(1f))
    // The image shows only after the document checkbox is ticked, between two equally weighted
    // spacers.
    LegalImage(visible = state.hasAcceptedDocs)
    Spacer(modifier = Modifier.weight(1f))

    // The sentence reads prefix, privacy link, "and", terms link, separated by single spaces. Each
    // link label is paired through appendUrl with the matching URL from state.
    val legalText = buildAnnotatedString {
      append(stringResource(R.string.legal_accept_prefix))
      append(" ")
      appendUrl(stringResource(R.string.legal_privacy_policy), state.privacyPolicyURL)
      append(" ")
      append(stringResource(R.string.legal_and))
      append(" ")
      appendUrl(stringResource(R.string.legal_terms), state.termsOfServiceURL)
    }

    // The offset moves the panel down by 1 dp rounded to whole pixels, only at draw time, so it
    // does not change the layout size seen by the items around it.
    Column(
      modifier = Modifier
        .offset { IntOffset(0, 1.dp.roundToPx()) }
        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
    ) {
      LegalCheckbox(
        text = legalText,
        checked = state.hasAcceptedDocs,
        onCheckedChange = onAcceptDocs,
        onUrl = { context.openUri(it) },
        modifier = Modifier.padding(top = PADDING.dp)
      )
      LegalCheckbox(
        text = AnnotatedString(stringResource(R.string.legal_accept_mail)),
        checked = state.hasAcceptedMail,
        onCheckedChange = onAcceptMail,
        onUrl = {}
      )

      // Because enabled depends only on hasAcceptedDocs, ticking the mail box alone never lets the
      // user continue.
      PrimaryButton(
        text = stringResource(R.string.legal_continue),
        onClick = onContinue,
        modifier = Modifier
          .padding(16.dp)
          .fillMaxWidth(),
        enabled = state.hasAcceptedDocs
      )
    }

    ListBottomSpacer()
  }
}

/**
 * An empty URL, for example when state has none yet, returns early without parsing or opening
 * anything.
 */
private fun Context.openUri(url: String) {
  if (url.isEmpty()) return
  val uri = Uri.parse(url)
  uri.openInCustomTab(this)
}

/**
 * This 8 dp gap is shared by the top of the description and the top of the first checkbox.
 */
private const val PADDING = 8
