/*
 * Holds one lambda for the pin bar's animated count; it is created once with the object and shared
 * by every caller.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal object PinbarSingletons {
    // Shows the pin count, nothing while it is absent
    val countContent: @Composable AnimatedContentScope.(Int?) -> Unit = { count ->
        count?.let {
            // A long count stays on one line and ends in an ellipsis instead of wrapping.
            Text(
                text = it.toString(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
