// Stand-in for the VK ID sign-in SDK's (com.vk.id) one-tap bottom sheet, which the registry does not
// serve. A sheet that is shown signs in at once the person signed in to the VK ID stand-in on this
// device (stubsignin.SignInServices), handing back, through onAuthCode, a code bound to the PKCE
// challenge and state of authParams, and hides again.
package com.vk.id.onetap.compose.onetap.sheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthUiParams
import com.vk.id.onetap.common.OneTapOAuth
import stubsignin.SignInServices

class OneTapBottomSheetState internal constructor() {
    internal var visible by mutableStateOf(false)

    fun show() {
        visible = true
    }

    fun hide() {
        visible = false
    }
}

@Composable
fun rememberOneTapBottomSheetState(): OneTapBottomSheetState = remember { OneTapBottomSheetState() }

@Composable
fun OneTapBottomSheet(
    state: OneTapBottomSheetState,
    serviceName: String,
    authParams: VKIDAuthUiParams,
    oAuths: Set<OneTapOAuth>,
    onAuth: (OneTapOAuth?, AccessToken) -> Unit,
    onAuthCode: (AuthCodeData, Boolean) -> Unit,
    onFail: (OneTapOAuth?, VKIDAuthFail) -> Unit,
) {
    LaunchedEffect(state.visible) {
        if (state.visible) {
            state.hide()
            val (code, deviceId) = SignInServices.issueVkCode(authParams.codeChallenge, authParams.state)
            onAuthCode(AuthCodeData(code, deviceId), true)
        }
    }
}
