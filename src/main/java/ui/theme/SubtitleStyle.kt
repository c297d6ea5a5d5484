package ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle

/** The style of a subtitle under a headline (the promo pages' texts). */
fun subtitleStyle(typography: Typography): TextStyle = typography.bodyLarge
