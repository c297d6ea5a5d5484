/*
 * Shows the chat toolbar subtitle inside AnimatedContent, treating EmptySubtitle as its own state
 * apart from all others. Every non-empty subtitle maps to one content key, so a change between two
 * of them updates in place without a transition. Only a switch between empty and non-empty is
 * handled by subtitleTransform. Drawing each state is left to
 * PlainChatSubtitleSingletons.subtitleContent.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun PlainChatSubtitle(subtitleState: ToolbarSubtitle) {
    AnimatedContent(
        targetState = subtitleState,
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = { subtitleTransform() },
        contentKey = { if (it is ToolbarSubtitle.EmptySubtitle) "loading" else "other" },
        content = PlainChatSubtitleSingletons.subtitleContent
    )
}

/**
 * Fades only when leaving EmptySubtitle. Going from a non-empty subtitle to EmptySubtitle uses
 * None for both enter and exit, so that change is instant.
 */
private fun AnimatedContentTransitionScope<ToolbarSubtitle>.subtitleTransform(): ContentTransform {
    return (
            if (initialState is ToolbarSubtitle.EmptySubtitle)
                fadeIn()
            else
                EnterTransition.None
            ) togetherWith (
            if (initialState is ToolbarSubtitle.EmptySubtitle)
                fadeOut()
            else
                ExitTransition.None
            )
}
