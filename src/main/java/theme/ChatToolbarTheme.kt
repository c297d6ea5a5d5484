package theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import ui.theme.extraSmall

/** Style of the chat toolbar's subtitle line (members, online, network state). */
fun Typography.toolbarSubtitle(): TextStyle = bodySmall

/** Style of the number of participants beside the toolbar's call button. */
fun Typography.callCounter(): TextStyle = labelMedium

/** Style of the thread toolbar's members count. */
val Typography.textTheme: TextStyle
    get() = extraSmall

/** Colour of the call button's icon while no call runs. */
fun ColorScheme.inactiveContent(): Color = onSurfaceVariant

/** Colour of the "typing" line and its dots. */
val ColorScheme.typingColor: Color
    @Composable get() = primary
