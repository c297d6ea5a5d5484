/*
 * Holds a replaceable snackbar composable that defaults to the theme's inverse colors. Because it
 * is a var on a shared object, reassigning it changes every later snackbar drawn through it.
 */
package app.ui.chips

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable

internal object StandaloneSnackbarLambda {
  var snackbar: @Composable (SnackbarData) -> Unit = {
    Snackbar(snackbarData = it,
      containerColor = MaterialTheme.colorScheme.inverseSurface,
      contentColor = MaterialTheme.colorScheme.inverseOnSurface
      )
  }
}
