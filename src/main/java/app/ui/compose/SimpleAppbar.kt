/*
 * Draws a Material 3 top app bar with an optional navigation icon button, a title slot and
 * trailing actions. The string-title overload wraps the title in a titleLarge Text and forwards
 * everything else to the slot overload, which builds the insets and colors and calls TopAppBar.
 */
package app.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.material3.ExperimentalMaterial3Api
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
import app.ui.chips.VectorIcon

@Composable
fun SimpleAppbar(
    title: String,
    icon: Int? = defaultAppbarIcon,
    color: Color = Color.Unspecified,
    actions: @Composable RowScope.() -> Unit = {},
    onNavigationClick: () -> Unit = {},
    modifier: Modifier = Modifier.fillMaxWidth(1.0f)) {
    // Named arguments are needed here because the two overloads list onNavigationClick and actions
    // in different orders.
    SimpleAppbar(
        content = {
            Text(title, style = MaterialTheme.typography.titleLarge)
        },
        icon = icon,
        color = color,
        onNavigationClick = onNavigationClick,
        actions = actions,
        modifier = modifier,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimpleAppbar(
    content: @Composable BoxScope.() -> Unit,
    icon: Int? = defaultAppbarIcon,
    color: Color = Color.Unspecified,
    onNavigationClick: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier.fillMaxWidth(1.0f)) {
    // Status bar and display cutout areas are merged, then only the sides in appbarInsetSides are
    // kept, so the bar pads itself only on those sides.
    val windowInsets = WindowInsets.statusBars.union(WindowInsets.displayCutout).only(appbarInsetSides)
    // An unspecified color falls back to the theme's container color
    val containerColor = if (color.isSpecified) color else MaterialTheme.colorScheme.surface
    // Navigation and action icons share appbarContentColor() while the title uses onSurface, so
    // icons and title can be tinted differently.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = containerColor,
        navigationIconContentColor = MaterialTheme.colorScheme.appbarContentColor(),
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        actionIconContentColor = MaterialTheme.colorScheme.appbarContentColor(),
    )
    TopAppBar(
        title = {
            Box(contentAlignment = Alignment.CenterStart) {
                // The Box places content at the start, centered vertically, and supplies the
                // BoxScope receiver the content lambda expects.
                content()
            }
        },
        modifier = modifier,
        navigationIcon = {
            if (icon != null) {
                // A null icon leaves the navigation slot empty, so onNavigationClick then never
                // fires.
                IconButton(onClick = onNavigationClick) {
                    // Inside this slot, LocalContentColor is the navigationIconContentColor that
                    // TopAppBar provides.
                    VectorIcon(icon, tint = LocalContentColor.current)
                }
            }
        },
        actions = actions,
        windowInsets = windowInsets,
        colors = colors,
    )
}
