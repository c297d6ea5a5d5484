/*
 * Renders the chat toolbar subtitle for each ToolbarSubtitle variant inside an AnimatedContent
 * scope: member counts, typing users, network state, a loading placeholder or a person's last-seen
 * status. The lambdas are object fields, so each one is created once and shared. The text variants
 * all use the toolbarSubtitle style, one line and the onSurfaceVariant color. The placeholder's
 * height comes from that style's line height, so it matches one line of text.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.belbero.messenger.view.chat_toolbar.ToolbarSubtitle.EmptySubtitle
import com.belbero.messenger.view.chat_toolbar.ToolbarSubtitle.MembersSubtitle
import com.belbero.messenger.view.chat_toolbar.ToolbarSubtitle.NetworkStateSubtitle
import com.belbero.messenger.view.chat_toolbar.ToolbarSubtitle.PersonalSubtitle
import com.belbero.messenger.view.chat_toolbar.ToolbarSubtitle.Typers
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import app.ui.compose.LoadingRow
import resources.Plurals
import theme.toolbarSubtitle

internal object PlainChatSubtitleSingletons {
    /**
     * Given to LoadingRow as its content; because its parameter type is Nothing, it can never be
     * called with a value.
     */
    val loadingContent: @Composable RowScope.(Nothing) -> Unit = {}

    /**
     * The style's line height is converted from sp to dp through the density (20sp at font scale
     * 1.5 gives 30dp). Members pick the primary plural for channels and the secondary one
     * otherwise, and membersCount is passed twice, once to choose the plural form and once as the
     * format argument.
     */
    val subtitleContent: @Composable AnimatedContentScope.(ToolbarSubtitle) -> Unit = { sub ->
        val textStyle = MaterialTheme.typography.toolbarSubtitle()
        val height = LocalDensity.current.run { textStyle.lineHeight.toDp() }
        when (sub) {
            is MembersSubtitle ->
                Text(
                    text =
                        pluralStringResource(
                            if (sub.channel) Plurals.primaryCount else Plurals.secondaryCount,
                            sub.membersCount,
                            sub.membersCount,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = textStyle,
                )

            is EmptySubtitle ->
                LoadingRow(
                    null,
                    DpSize(128.dp, height),
                    content = loadingContent,
                )

            is Typers -> TypersInfo(sub)
            is NetworkStateSubtitle ->
                Text(
                    text = stringResource(sub.resId),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = textStyle,
                )

            is PersonalSubtitle -> {
                // Read here during composition, because the produceState coroutine is not
                // composable and cannot read composition locals.
                val context = LocalContext.current
                // Refreshes the last-seen text every 30 seconds, and at once for a new subtitle
                // (the person going online or offline)
                val currentText by
                    produceState("", sub) {
                        // The loop ends only when produceState cancels the coroutine, which
                        // happens when the subtitle leaves composition or a new sub key arrives.
                        while (true) {
                            // The state stays an empty string until this first assignment runs.
                            this.value = sub.user.lastOnline(context, sub.online)
                            delay(30.seconds)
                        }
                    }
                Text(
                    text = currentText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = textStyle,
                )
            }
        }
    }
}
