package com.belbero.repository.account

import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result

internal suspend fun AccountRepository.LoginContinuation2(
    result: Result.Success<AuthResponse>,
) {
    // Without a jwt the token is left alone and locale settings are not refreshed.
    val jwt = result.value.jwt ?: return

    // Store the value from the login response in the saved token.
    tokenStore.updateData { token -> LoginTokenUpdate(token, jwt) }

    localeSettings.sendPushToken()
}
