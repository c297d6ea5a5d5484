/*
 * Renders a drawable resource as a tinted Material icon, with the tint defaulting to the theme's
 * icon colour, and offers the same call under a second name.
 */
package app.ui.chips

import android.os.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import ui.theme.icon

@Composable
fun VectorIcon(
    iconId: Int,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.icon
) {
    // On API levels above 23 the resource is loaded as an ImageVector, and on 23 and below it goes
    // through painterResource instead, with the other arguments passed unchanged.
    if (Build.VERSION.SDK_INT > 23) {
        Icon(
            ImageVector.vectorResource(iconId),
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint
        )
    } else {
        Icon(
            painterResource(iconId),
            contentDescription = contentDescription,
            modifier = modifier,
            tint = tint
        )
    }
}

/**
 * VectorIcon under the name the screens call; the tint defaults to the theme's icon colour.
 */
@Composable
fun showVectorIcon(
    iconRes: Int,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.icon,
) = VectorIcon(iconRes, contentDescription, modifier, tint)
