/*
 * Draws the bottom panel of the feature promo for page index as a rounded surfaceContainer column
 * whose headline comes from featureItems. The last index of featureItems acts as the final page:
 * the page indicator hides, both button labels switch and the social buttons appear. onMain and
 * onSecondary go straight to the two buttons, so the caller decides what each press does on every
 * page.
 */
package promo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.animation.AnimationSpecs.floatSpec
import app.animation.AnimationSpecs.sizeSpec
import app.ui.buttons.FilledButton
import app.promo.components.PageIndicator
import app.promo.components.PromoHeadline
import app.promo.components.SocialButtons
import app.ui.buttons.TextButton
import app.ui.resources.items as featureItems
import com.belbero.pachca.R
import app.compose.utils.ListBottomSpacer
import social.SocialNetwork
import ui.theme.mediumShadow

@Composable
internal fun BottomBlock(
    index: Int,
    onMain: () -> Unit,
    onSecondary: () -> Unit,
    onSocial: (SocialNetwork) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .mediumShadow(RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
            .background(
                MaterialTheme.colorScheme.surfaceContainer,
                RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Negative indices are clamped to 0, but nothing limits the upper end, so index must not
        // exceed featureItems.lastIndex.
        PromoHeadline(
            page = featureItems[index.coerceAtLeast(0)],
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp)
        )

        // The page indicator is hidden on the last page
        AnimatedVisibility(
            visible = index != featureItems.lastIndex,
            exit = fadeOut(floatSpec) + shrinkVertically(sizeSpec)
        ) {
            // count leaves out the last page. With five items there are four dots for indices 0 to
            // 3, and at index 4 the indicator exits with a fade plus a vertical shrink.
            PageIndicator(
                count = featureItems.size - 1,
                currentPage = index
            )
        }

        // The label is promo_next on every page but the last and promo_start there, while onMain
        // stays the same callback in both cases.
        FilledButton(
            text = if (index != featureItems.lastIndex) {
                stringResource(R.string.promo_next)
            } else {
                stringResource(R.string.promo_start)
            },
            onClick = onMain,
            modifier = Modifier
                .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                .fillMaxWidth()
        )

        // The label switches from promo_skip to promo_have_account on the last page, with the one
        // onSecondary serving both.
        TextButton(
            if (index != featureItems.lastIndex) {
                stringResource(R.string.promo_skip)
            } else {
                stringResource(R.string.promo_have_account)
            },
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            onClick = onSecondary
        )

        // Each social button calls onSocial with its own SocialNetwork value.
        SocialButtons(
            visible = index == featureItems.lastIndex,
            onVk = { onSocial(SocialNetwork.VKONTAKTE) },
            onMail = { onSocial(SocialNetwork.MAIL_RU) },
            onYandex = { onSocial(SocialNetwork.YANDEX) }
        )

        ListBottomSpacer()
    }
}
