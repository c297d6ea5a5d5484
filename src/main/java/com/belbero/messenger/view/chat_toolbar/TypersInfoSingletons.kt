/*
 * Holds two shared composable lambdas for the typing info: an empty content and a private
 * TypingDots preview.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object TypersInfoSingletons {
    val emptyContent: @Composable () -> Unit = {}

    private val indicatorPreview: @Composable RowScope.() -> Unit = {
        TypingDots(0f, 2.sp)
    }
}
