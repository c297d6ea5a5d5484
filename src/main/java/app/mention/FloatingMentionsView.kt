/*
 * Shows a floating list of mentions at the bottom of the screen, kept above the keyboard and
 * system bars and animated in and out by visible. An outer Box pads for the window insets plus
 * bottomOffset. While visible it fills the screen, so taps around the list reach onOutsideClick.
 * AnimatedContent switches between a card holding a LazyColumn and an empty Spacer. A
 * LaunchedEffect inside each content waits for that content's transition to settle and then calls
 * onHidden for the hidden one.
 */
package app.mention

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.message.task.IdentifiedTask
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * 底部悬浮的提及列表。
 *
 * 由 [visible] 驱动显隐动画；隐藏的过渡动画完成后调用 [onHidden]。
 *
 * @param mentions 当前提及消息
 * @param visible 是否显示
 * @param selectable 传递给提及条目的可选标志
 * @param bottomOffset 底部额外偏移（像素）
 * @param onMentionClick 点击提及条目回调
 * @param onHidden 隐藏的过渡动画完成后触发
 * @param onOutsideClick 点击列表外区域回调；只有列表非空时才会触发
 * @param modifier 外层修饰
 */
@Composable
fun FloatingMentions(
    mentions: List<IdentifiedTask>,
    visible: Boolean,
    selectable: Boolean,
    bottomOffset: Int,
    onMentionClick: (IdentifiedTask) -> Unit,
    onHidden: () -> Unit = {},
    onOutsideClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Union keeps the largest inset on each side, so the bottom is the keyboard height while it is
    // open (for example 800 px instead of a 48 px navigation bar) and the navigation bar
    // otherwise.
    val windowInsets = WindowInsets.ime.union(WindowInsets.navigationBars).union(WindowInsets.statusBars)
    // bottomOffset may be negative, and padding must not be, so the sum is clamped. For example,
    // an inset of 48 with an offset of -100 gives -52, which becomes 0.
    val insetPadding = with(LocalDensity.current) {
        (windowInsets.getBottom(this) + bottomOffset).coerceAtLeast(0).toDp()
    }

    // The largest zIndex draws this layer above its siblings in the same parent.
    val baseModifier = modifier
        .zIndex(Float.MAX_VALUE)

    // Only the start and end insets are applied here; the bottom is added by hand through
    // insetPadding so bottomOffset can stack on it. The click has no ripple and is disabled for an
    // empty list.
    Box(
        modifier = baseModifier
            .windowInsetsPadding(windowInsets.only(WindowInsetsSides.Start + WindowInsetsSides.End))
            .padding(bottom = insetPadding)
            .then(if (visible) Modifier.fillMaxSize() else Modifier)
            .clickable(
                interactionSource = null,
                indication = null,
                enabled = mentions.isNotEmpty(),
                onClick = onOutsideClick
            )
    ) {
        // Enter fades over 100 ms after an 80 ms delay while sliding up from a quarter of the
        // height over 180 ms. Exit fades over 180 ms while sliding down over 80 ms after a 100 ms
        // delay. Both therefore finish at 180 ms.
        AnimatedContent(
            targetState = visible,
            modifier = Modifier.align(Alignment.BottomCenter),
            transitionSpec = {
                // 入场：淡入 + 自下方滑入；出场：淡出 + 向下滑出
                (
                    fadeIn(animationSpec = tween(
                        durationMillis = 100,
                        delayMillis = 80,
                        easing = FastOutSlowInEasing,
                    )) +
                        slideInVertically(
                            animationSpec = tween(
                                durationMillis = 180,
                                easing = FastOutSlowInEasing,
                            ),
                            initialOffsetY = { it / 4 }
                        )
                    )
                    .togetherWith(
                        fadeOut(animationSpec = tween(
                            durationMillis = 180,
                            easing = FastOutSlowInEasing,
                        )) +
                            slideOutVertically(
                                animationSpec = tween(
                                    durationMillis = 80,
                                    delayMillis = 100,
                                    easing = FastOutSlowInEasing,
                                ),
                                targetOffsetY = { it / 4 }
                            )
                    )
            }
        ) { targetVisible ->

            // 等过渡动画完成后再处理
            LaunchedEffect(targetVisible) {
                // transition belongs to this content's own enter/exit animation. For the hidden
                // Spacer it settles when its enter ends, alongside the list's exit. If the
                // composable starts hidden, no transition runs, so the check passes at once and
                // onHidden fires on first composition.
                snapshotFlow { transition.currentState == transition.targetState }
                    .filter { it }
                    .first()
                // 只有过渡完成且目标状态为隐藏时才上报（入场不上报）
                if (!targetVisible) onHidden()
            }

            // The selectable flag reaches the items as highlight. Item rendering is done by
            // addMentionItems.
            if (targetVisible) {
                Surface(
                    modifier = Modifier.padding(
                        horizontal = 16.dp,
                        vertical = 4.dp,
                    ),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = 3.dp,
                    border = null
                ) {
                    // A stiff spring keeps height changes quick when the number of mentions
                    // changes while the list is shown.
                    LazyColumn(
                        Modifier
                            .fillMaxWidth()
                            .animateContentSize(animationSpec = spring(stiffness = 3000f))
                    ) {
                        addMentionItems(
                            mentions = mentions,
                            highlight = selectable,
                            onClick = onMentionClick
                        )
                    }
                }
            } else {
                // The hidden state needs real content for AnimatedContent to transition to. This
                // spacer has no height, so the box shrinks to nothing once the list has left.
                Spacer(modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
