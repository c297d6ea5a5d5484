/*
 * Shows promo pages above a bottom block of actions. The page index starts at -1, and after 200 ms
 * it becomes 0 while the bottom block slides up from 600 dp to its resting place. The main action
 * moves forward one page, and on the last page it asks for registration. The secondary action
 * skips straight to the last page, and on that page it asks for login.
 */
package promo

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.auth.AuthMode
import social.SocialNetwork
import app.animation.AnimationSpecs
import app.ui.resources.items
import kotlinx.coroutines.delay

@Composable
internal fun PromoContent(
    onLogin: (AuthMode) -> Unit,
    onSocial: (SocialNetwork) -> Unit
) {
    // -1 means no page is shown yet, during the initial delay.
    val page = remember { mutableIntStateOf(-1) }
    val offset = remember { Animatable(600f) }
    LaunchedEffect(Unit) {
        delay(200)
        page.intValue = 0
        offset.animateTo(0f, AnimationSpecs.floatSpec)
    }
    Column(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AnimatedBlock(page.intValue, Modifier.weight(1f))
        BottomBlock(
            index = page.intValue,
            onMain = {
                if (page.intValue < items.lastIndex) {
                    // For example, with three items (lastIndex 2), a tap on page 1 moves to page
                    // 2, and the next tap calls onLogin with REGISTER.
                    page.intValue = (page.intValue + 1).coerceAtMost(items.size)
                } else {
                    onLogin(AuthMode.REGISTER)
                }
            },
            onSecondary = {
                if (page.intValue < items.lastIndex) {
                    page.intValue = items.lastIndex
                } else {
                    onLogin(AuthMode.LOGIN)
                }
            },
            onSocial = onSocial,
            // Slides the block vertically into place
            modifier = Modifier.offset {
                // The offset is read inside the lambda, so each animation frame only moves the
                // block; the value is used as dp, so 600 becomes 600 dp in pixels.
                IntOffset(
                    x = 0,
                    y = offset.value.dp.roundToPx()
                )
            }
        )
    }
}
