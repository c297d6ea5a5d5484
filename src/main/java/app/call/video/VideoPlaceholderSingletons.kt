/*
 * Holds a shared composable lambda whose body emits nothing.
 */
package app.call.video

import androidx.compose.runtime.Composable

internal object VideoPlaceholderSingletons {
    // Empty composable content.
    val `lambda-1`: @Composable () -> Unit = {
    }
}
