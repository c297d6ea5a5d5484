/*
 * Holds composable lambdas as properties of one object, for use as content of the user preview
 * card's animated or Row slots. The status, name and last-seen lambdas each wrap their text in a
 * full-width Row and draw the text only when their conditions hold, leaving the row empty
 * otherwise. The last-seen lambda also runs a coroutine that recomputes its text on a fixed
 * interval.
 */
package user.preview3

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.compose.LoadingText
import com.belbero.model.user.User
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

// Composable lambdas shared by the user preview card
internal object UserPreviewCardSingletons {

    /**
     * Takes Nothing, so no argument can ever be passed in; its body draws nothing.
     */
    val loadingRowLambda: @Composable RowScope.(Nothing) -> Unit = {}

    val placeholderLambda: @Composable RowScope.(Nothing) -> Unit = {}

    val statusLambda: @Composable AnimatedContentScope.(User?) -> Unit = { user ->
        Row(Modifier.fillMaxWidth()) {
            val status = user?.status?.format()
            // Shows text only for a non-null, unsuspended user whose hasStatus is true and whose
            // formatted status is non-null.
            if (user != null && !user.isSuspended() && user.hasStatus() && status != null) {
                Text(
                    text = status,
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    val nameLambda: @Composable AnimatedContentScope.(String?) -> Unit = { firstName ->
        Row(Modifier.fillMaxWidth()) {
            // A null name leaves the row empty. Otherwise the name sits in a pill: outer vertical
            // padding, then a fully rounded background, then inner padding.
            if (firstName != null) {
                Text(
                    text = firstName,
                    modifier = Modifier
                        .padding(vertical = 8.dp)
                        .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(50))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }

    val actionLambda: @Composable AnimatedContentScope.(Pair<User?, Boolean?>) -> Unit = { (user, hideLastSeen) ->
        Row(Modifier.fillMaxWidth()) {
            // A null hideLastSeen counts as not hidden, and a null user passes this check, so
            // lastSeenText is called on a nullable receiver.
            if (hideLastSeen != true && (user == null || !user.isBot() && user.isActive())) {
                val context = LocalContext.current
                val offlineAgo = user.lastSeenText(hideLastSeen, context)
                // refreshes the text every 30 seconds
                val dynamicOfflineAgo by produceState(offlineAgo, context) {
                    while (true) {
                        // The delay is a suspension point, so the endless loop stops when the row
                        // leaves composition and its coroutine is cancelled.
                        delay(30.seconds)
                        value = user.lastSeenText(hideLastSeen, context)
                    }
                }
                LoadingText(
                    text = dynamicOfflineAgo,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
