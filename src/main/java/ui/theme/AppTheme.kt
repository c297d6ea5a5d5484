/*
 * Wraps content in MaterialTheme with the dark or light colour scheme, chosen by darkTheme and
 * defaulting to the system setting. It then provides the ripple configuration, a ripple indication
 * tinted with the scheme's primary colour, and onSurface as the default content colour. The
 * ColorScheme extensions below pick fixed colours from the system dark mode.
 */
package ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.LocalIndication
import androidx.compose.runtime.Composable
import app.compose.utils.getDefaultTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.ripple
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun AppTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  val colors = if (darkTheme) darkColors() else lightColors()
  MaterialTheme(
    colorScheme = colors,
    typography = textTheme,
  ) {
    // Nested inside MaterialTheme, so content sees these values in place of any the theme sets for
    // the same locals.
    CompositionLocalProvider(
      LocalRippleConfiguration provides getDefaultTheme(),
      LocalIndication provides ripple(color = colors.primary),
      LocalContentColor provides colors.onSurface,
    ) {
      content()
    }
  }
}

// Extra colors that depend on the system dark mode setting
val ColorScheme.outlineDim: Color
  /**
   * These getters call isSystemInDarkTheme() themselves and ignore the darkTheme passed to AppTheme, so
   * overriding darkTheme does not switch them.
   */
  @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF2B3030 else 0xFFEDEEF2)

val ColorScheme.onSurfacePrimary: Color
  @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF828AFA else 0xFF4254FF)

val ColorScheme.icon: Color
  @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF687176 else 0xFF8C9092)

val ColorScheme.onSurfaceVariantIcon: Color
  @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF687176 else 0xFF8C9092)
