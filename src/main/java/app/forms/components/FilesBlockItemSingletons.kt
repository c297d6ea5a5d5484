/*
 * Holds a reusable composable lambda whose body draws nothing.
 */
package app.forms.components

import androidx.compose.runtime.Composable

internal object FilesBlockItemSingletons {
    val lambda1: @Composable () -> Unit = {
    }
}
