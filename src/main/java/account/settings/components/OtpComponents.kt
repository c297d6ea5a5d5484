/*
 * Supplies small Compose building blocks for one-time-password screens: padded buttons, a rounded
 * shadowed card, centred title and body text, and a fixed grid of six app icons. OtpCard and
 * OtpAppIcon both build a 16dp rounded shape and apply mediumShadow before clip. Because modifiers
 * apply in chain order, the clip covers only what comes after it and not the shadow modifier. The
 * text helpers differ only in padding and typography, so their spacing adds up when they are
 * stacked.
 */
package account.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.account.ViewIdRes
import app.ui.buttons.FilledButton
import app.ui.buttons.TextButton
import ui.theme.mediumShadow

/**
 * The copy action itself is left to the caller through onClick; this only fixes the copy icon and
 * 16dp outer padding.
 */
@Composable
fun CopyButton(text: String, onClick: () -> Unit) {
    TextButton(
        text = text,
        onClick = onClick,
        modifier = Modifier.padding(16.dp),
        iconRes = ViewIdRes.copyIcon
    )
}

/**
 * fillMaxWidth comes before padding, so the button is inset 16dp on each side: in a 360dp parent
 * it gets 328dp.
 */
@Composable
fun MainButton(text: String, onClick: () -> Unit) {
    FilledButton(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        onClick = onClick
    )
}

/**
 * A null contentDescription marks the icon as decorative for accessibility. Size comes last in the
 * chain, so the shadow and clip apply to a 72dp box.
 */
@Composable
private fun OtpAppIcon(icon: Painter) {
    Surface(
        modifier = Modifier.mediumShadow(RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .size(72.dp)
    ) {
        Image(
            painter = icon,
            contentDescription = null
        )
    }
}

/**
 * The grid is two rows of three icons with 8dp gaps both ways, so the icons alone span 3 × 72 + 2
 * × 8 = 232dp wide and 2 × 72 + 8 = 152dp tall.
 */
@Composable
fun OtpAppIconsGrid() {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OtpAppIcon(painterResource(ViewIdRes.appIcon1))
            OtpAppIcon(painterResource(ViewIdRes.appIcon2))
            OtpAppIcon(painterResource(ViewIdRes.appIcon3))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OtpAppIcon(painterResource(ViewIdRes.appIcon4))
            OtpAppIcon(painterResource(ViewIdRes.appIcon5))
            OtpAppIcon(painterResource(ViewIdRes.appIcon6))
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so any size or padding it sets applies outside
 * the shadow and clip.
 */
@Composable
fun OtpCard(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable () -> Unit
) {
    // The shape is held once so the shadow and clip follow the same outline.
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier.mediumShadow(shape).clip(shape),
        color = color,
        content = content
    )
}

/**
 * With 24dp bottom padding and a centred layout, this text sits 8dp below an OtpTitle placed
 * directly above it, since the title adds 0dp below.
 */
@Composable
fun OtpText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(
            start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp
        ),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyLarge
    )
}

@Composable
fun OtpTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(
            start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp
        ),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium
    )
}
