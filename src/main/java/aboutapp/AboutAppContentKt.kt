/*
 * Lays out the about screen as one top-aligned column: a toolbar with back and close icon buttons,
 * a card showing the given version string, and a menu list built by createItems from five click
 * callbacks. The public showAboutContent only forwards to the private layout, which keeps no state
 * and hands every click to a caller lambda.
 */
package aboutapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.di3.DrawableIds
import app.di3.StringIds
import app.ui.chips.Toolbar
import app.compose.utils.IconButton
import aboutapp.ui.components.AppMenuList
import aboutapp.ui.components.AppVersionCard
import ui.theme.onSurfacePrimary
import ui.theme.subtleShadow

@Composable
private fun AboutAppContent(
  appVersion: String,
  onFeedback: () -> Unit,
  onFriendsChat: () -> Unit,
  onKnowledgeBase: () -> Unit,
  onTerms: () -> Unit,
  onPrivacy: () -> Unit,
  onBack: () -> Unit,
  onClose: () -> Unit
) {
  Column(
    modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
  ) {
    // Both icons are 48 dp and tinted onSurfacePrimary; back passes onBack directly, while close
    // wraps onClose in a lambda that just invokes it.
    Toolbar(
      text = stringResource(StringIds.settings),
      leadingIcon = {
        IconButton(
          icon = DrawableIds.arrowLeft,
          tint = MaterialTheme.colorScheme.onSurfacePrimary,
          modifier = Modifier.size(48.dp),
          onClick = onBack,
        )
      },
      trailingIcon = {
        IconButton(
          icon = DrawableIds.close,
          tint = MaterialTheme.colorScheme.onSurfacePrimary,
          modifier = Modifier.size(48.dp),
          onClick = {
            onClose.invoke()
          },
        )
      },
      modifier = Modifier.subtleShadow(),
      color = MaterialTheme.colorScheme.surface
    )
    AppVersionCard(
      appVersion = appVersion,
    )

    // onFeedback reaches createItems as onSupportClick; the other four callbacks keep matching
    // names.
    AppMenuList(
      menuItems = createItems(
        onSupportClick = onFeedback,
        onFriendsChatClick = onFriendsChat,
        onKnowledgeBaseClick = onKnowledgeBase,
        onTermsClick = onTerms,
        onPrivacyClick = onPrivacy
      )
    )
  }

}

@Composable
fun showAboutContent(
  appVersion: String,
  onFeedback: () -> Unit,
  onFriendsChat: () -> Unit,
  onKnowledgeBase: () -> Unit,
  onTerms: () -> Unit,
  onPrivacy: () -> Unit,
  onBack: () -> Unit,
  onClose: () -> Unit,
) {
  // The first six arguments go by position and depend on matching parameter order; the last two
  // are named, so listing onClose before onBack is harmless.
  AboutAppContent(
    appVersion, onFeedback, onFriendsChat, onKnowledgeBase, onTerms, onPrivacy, onClose = onClose, onBack = onBack
  )
}
