package app.ui.decoration

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A group of menu rows (app.compose.OthersMenu): inset from the screen's sides, with rounded corners. */
fun Modifier.groupContainer(): Modifier = padding(horizontal = 16.dp).clip(RoundedCornerShape(16.dp))
