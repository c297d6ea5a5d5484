/*
 * Renders the add-account promo screen as a column: an upper Box takes whatever height the lower
 * panel leaves and holds ShowAnimation5 and a close button, above a rounded surface panel with a
 * headline, a sign-in button and social buttons. No state is kept here. Each control forwards to
 * one of the three callbacks: the sign-in button always passes AuthMode.ADD_ACCOUNT, and each
 * social button passes its own SocialNetwork value.
 */
package promo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.animation.ShowAnimation5
import app.auth.AuthMode
import app.ui.buttons.FilledButton
import app.promo.components.PromoHeadline
import app.promo.components.SocialButtons
import app.ui.resources.StringResPair
import app.ui.chips.VectorIcon
import app.compose.utils.ListBottomSpacer
import insets.topInsetSides
import social.SocialNetwork
import com.belbero.pachca.R
import ui.theme.onSurfaceVariantIcon

@Composable
internal fun AddAccountContent(
    onLogin: (AuthMode) -> Unit,
    onSocial: (SocialNetwork) -> Unit,
    onClose: () -> Unit
) {
    // The outer background shows around the panel's rounded top corners, because the panel paints
    // its surface colour only inside that shape.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background)
    ) {
        // A weighted child is measured after the unweighted bottom Column, so this Box gets the
        // remaining height and the panel keeps its natural size.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Passed a constant true, so this animation stays in the state that AnimatedBlock
            // gives it only for index 4.
            ShowAnimation5(true)

            // The 4.dp padding comes first, so it lies outside the inset padding. The insets take
            // the larger of the status bar and the display cutout on each side, limited to
            // topInsetSides.
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .windowInsetsPadding(
                        WindowInsets.statusBars
                            .union(WindowInsets.displayCutout)
                            .only(topInsetSides)
                    )
            ) {
                VectorIcon(
                    R.drawable.ic_close,
                    tint = MaterialTheme.colorScheme.onSurfaceVariantIcon
                )
            }
        }

        // Shadow comes before the background and uses the same shape, so it follows the 32.dp top
        // corners and sits beneath the surface colour.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(16.dp, RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp))
                .background(
                    MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp)
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PromoHeadline(
                page = StringResPair(R.string.promo_add_account_title, R.string.promo_add_account_subtitle),
                modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 16.dp)
            )

            FilledButton(
                text = stringResource(R.string.promo_add_account),
                onClick = { onLogin(AuthMode.ADD_ACCOUNT) },
                modifier = Modifier
                    .padding(start = 16.dp, top = 32.dp, end = 16.dp, bottom = 16.dp)
                    .fillMaxWidth()
                    .height(56.dp),
                iconRes = R.drawable.ic_login
            )

            // visible is always true here, while BottomBlock shows these buttons only on the last
            // feature page.
            SocialButtons(
                visible = true,
                onVk = { onSocial(SocialNetwork.VKONTAKTE) },
                onMail = { onSocial(SocialNetwork.MAIL_RU) },
                onYandex = { onSocial(SocialNetwork.YANDEX) }
            )

            ListBottomSpacer()
        }
    }
}
