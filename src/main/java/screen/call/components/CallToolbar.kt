/*
 * Renders the top app bar of a call screen, switching its title, navigation icon and actions on
 * whether the layout mode is a focus layout. In focus mode the title is the focused user's name
 * and the single action is full screen. Otherwise the title gets a subtitle from
 * rememberCallSubtitle, which seeds a seconds counter with secondsBetween, ticks it every second
 * and formats it with formatTime.
 */
package screen.call.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import calls.components.views.BadgedIconButton
import app.ui.chips.VectorIcon
import kotlinx.coroutines.delay
import call.room.LayoutMode
import org.joda.time.DateTime
import org.joda.time.Duration
import participants.latestParticipants
import app.di6.ColorTokens
import res.PluralResIds
import app.di6.StringResIds
import app.ui.text.AppText
import app.compose.utils.collectAsNullableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CallToolbar(
    layoutMode: LayoutMode,
    title: String,
    startedAt: DateTime?,
    threadMessageCount: Int,
    onBack: () -> Unit,
    onThread: () -> Unit,
    onActions: () -> Unit,
    onFullScreen: () -> Unit,
) {
    // Read on every composition, though its size is used only by the non-focus subtitle.
    val remoteParticipants = latestParticipants()
    TopAppBar(
        title = {
            if (layoutMode is LayoutMode.FocusLayout) {
                // A missing user or name falls back to an empty title rather than skipping the
                // title.
                CallToolbarTitle(layoutMode.focused.user.collectAsNullableState().value?.name ?: "")
            } else {
                val subtitle = rememberCallSubtitle(startedAt, remoteParticipants.size)
                CallToolbarTitle(title, subtitle)
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                VectorIcon(
                    iconId = if (layoutMode is LayoutMode.FocusLayout) ColorTokens.navigationFocus else ColorTokens.navigationBack,
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        },
        actions = {
            if (layoutMode is LayoutMode.FocusLayout) {
                IconButton(onClick = onFullScreen) {
                    VectorIcon(iconId = ColorTokens.fullScreen, tint = MaterialTheme.colorScheme.onSurface)
                }
            } else {
                // Zero becomes null so the badge shows no number; for example 5 becomes "5".
                val count = if (threadMessageCount == 0) null else threadMessageCount.toString()
                BadgedIconButton(
                    text = count,
                    onClick = onThread,
                ) {
                    VectorIcon(iconId = ColorTokens.thread, tint = MaterialTheme.colorScheme.onSurface)
                }
                IconButton(onClick = onActions) {
                    VectorIcon(iconId = ColorTokens.actions, tint = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    )
}

@Composable
private fun CallToolbarTitle(title: String, subtitle: String? = null) {
    Column(
        modifier = Modifier,
    ) {
        AppText(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )

        if (subtitle != null) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun rememberCallSubtitle(startedAt: DateTime?, participantCount: Int): String {
    // Keyed on startedAt, so a new start time recomputes the counter from the current clock, and a
    // null start gives 0.
    var seconds by remember(startedAt) {
        mutableIntStateOf(if (startedAt == null) 0 else secondsBetween(startedAt, DateTime.now()))
    }

    // Counts the elapsed call time once per second while a start time is known.
    LaunchedEffect(startedAt) {
        // startedAt is a captured parameter, so this loop either never runs or runs until the
        // effect is cancelled by a key change or by leaving composition. It adds one per delay
        // instead of rereading the clock, so the shown time can drift from real time.
        while (startedAt != null) {
            delay(1000)
            seconds += 1
        }
    }

    // Recomputed whenever seconds changes, which is about once per second.
    val elapsed by remember(seconds) {
        derivedStateOf { seconds.formatTime() }
    }

    return stringResource(
        StringResIds.callSubtitle,
        elapsed,
        pluralStringResource(PluralResIds.participants, participantCount, participantCount),
    )
}

private fun Int.formatTime(): String {
    // For example 3725 gives h=1, m=62-60=2, s=5, so "01:02:05", while 125 gives h=0 and "02:05".
    val h: Int = this / 3600
    val m: Int = this / 60 - h * 60
    val s: Int = this % 60

    return if (h == 0) {
        "%02d:%02d".format(m, s)
    } else {
        "%02d:%02d:%02d".format(h, m, s)
    }
}

private fun secondsBetween(startedAt: DateTime, date: DateTime): Int {
    // standardSeconds drops any fractional second, and a start time later than date gives a
    // negative count.
    return Duration(startedAt, date).standardSeconds.toInt()
}
