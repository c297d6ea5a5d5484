/*
 * Adds a VK ID sign-in bottom sheet to a Compose screen and returns a lambda that opens it. The
 * auth parameters come from the given flow and are rebuilt into sheet parameters whenever a new
 * value arrives. The sheet reports an auth code and device id to onSuccess, and an error
 * description to onFailure.
 */
package oauth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.ui.resources.VkAuthParams
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import com.vk.id.onetap.compose.onetap.sheet.OneTapBottomSheet
import com.vk.id.onetap.compose.onetap.sheet.rememberOneTapBottomSheetState
import kotlinx.coroutines.flow.Flow
import promo.OAuthStrings

@Composable
fun rememberVkAuthHelper(
    vkAuthParams: Flow<VkAuthParams?>,
    onSuccess: (String, String) -> Unit,
    onFailure: (String) -> Unit
): (Boolean) -> Unit {
    val sheetOne = rememberOneTapBottomSheetState()

    // Starts as null, so until the flow emits, the built parameters carry a null state and code
    // challenge.
    val paramsFlow by vkAuthParams.collectAsState(null)

    // Keyed on the collected value, so a new params object discards the old derived state and
    // builds fresh parameters; the email scope is always requested.
    val oauthDerived = remember(paramsFlow) {
        derivedStateOf {
            VKIDAuthUiParams.Builder().apply {
                state = paramsFlow?.state
                codeChallenge = paramsFlow?.codeChallenge
                scopes = setOf("email")
            }.build()
        }
    }

    // Whether the mail OAuth option is offered in the sheet
    val vkIsSheetVisible = remember { mutableStateOf(false) }

    OneTapBottomSheet(
        state = sheetOne,
        serviceName = stringResource(OAuthStrings.signIn),
        authParams = oauthDerived.value,
        oAuths = setOfNotNull(if (vkIsSheetVisible.value) OneTapOAuth.MAIL else null),
        onAuth = { _, _ -> },
        onAuthCode = { code, state ->
            onSuccess(code.code, code.deviceId)
        },
        onFail = { oauth, throwable ->
            onFailure(throwable.description)
        }
    )

    // The flag is written before show() so that the sheet is displayed with the option set
    // matching this call's argument.
    return { isAuthorized ->
        vkIsSheetVisible.value = isAuthorized
        sheetOne.show()
    }
}
