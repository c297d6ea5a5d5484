/*
 * Stacks five animations, centred in one full-width Box, and passes each a flag that is true only
 * when index matches its slot from 0 to 4. Any other index makes all five false.
 */
package promo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.animation.Animation1
import app.animation.Animation2
import app.animation.Animation3
import app.animation.Animation4
import app.animation.ShowAnimation5

@Composable
fun AnimatedBlock(index: Int, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Animation1(index == 0)
        Animation2(index == 1)
        Animation3(index == 2)
        Animation4(index == 3)
        ShowAnimation5(index == 4)
    }
}
