package app.ui.compose

import B0.a
import Cd.appbarContentColor
import Cd.appbarStyle
import Dd.appbarInsetSides
import I.b
import I.g
import I.h
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import app.ui.chips.ResourceIcon

/**
 * Wraps text in a themed Text and delegates to the content overload. The two overloads order
 * actions and onNavigationClick differently, so callers passing them positionally must match the
 * overload they call.
 */
@Composable
fun SimpleAppbar(
    text: String,
    icon: Int? = defaultAppbarIcon,
    color: Color = Color.Unspecified,
    actions: @Composable RowScope.() -> Unit = {},
    onNavigationClick: () -> Unit = {},
    modifier: Modifier = Modifier.a(1.0f).appbarStyle()) {
    SimpleAppbar(
        content = {
            Text(text, style = MaterialTheme.typography.m)
        },
        icon = icon,
        color = color,
        onNavigationClick = onNavigationClick,
        actions = actions,
        modifier = modifier,
    )
}

@Composable
fun SimpleAppbar(
    content: @Composable BoxScope.() -> Unit,
    icon: Int? = defaultAppbarIcon,
    color: Color = Color.Unspecified,
    onNavigationClick: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier.a(1.0f).appbarStyle()) {
    // Whatever the combined insets cover, only the sides in appbarInsetSides are kept for the bar.
    val windowInsets = WindowInsets.g.h(WindowInsets.b).only(appbarInsetSides)
    // An unspecified color falls back to the theme's container color
    val containerColor = if (color.isSpecified) color else MaterialTheme.colorScheme.O
    // Navigation and action icons share appbarContentColor, while the title takes its own scheme
    // color.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = containerColor,
        navigationIconContentColor = MaterialTheme.colorScheme.appbarContentColor(),
        titleContentColor = MaterialTheme.colorScheme.B,
        actionIconContentColor = MaterialTheme.colorScheme.appbarContentColor(),
    )
    TopAppBar(
        title = {
            Box(contentAlignment = Alignment.o) {
                content()
            }
        },
        modifier = modifier,
        navigationIcon = {
            if (icon != null) {
                IconButton(onClick = onNavigationClick) {
                    // Takes the navigation icon content color that TopAppBar provides for this
                    // slot.
                    ResourceIcon(icon, tint = LocalContentColor.current)
                }
            }
        },
        actions = actions,
        windowInsets = windowInsets,
        colors = colors,
    )
}
