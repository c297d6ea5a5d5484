/*
 * Holds a drafts-screen composable lambda whose body emits no content.
 */
package drafts.screen.components

import androidx.compose.runtime.Composable

object DraftsScreenImplComposables {
    val draftsScreenLambda: @Composable () -> Unit = {
    }
}
