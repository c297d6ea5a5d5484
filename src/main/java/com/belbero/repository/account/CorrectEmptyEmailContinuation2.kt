package com.belbero.repository.account

import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result

internal suspend fun AccountRepository.CorrectEmptyEmailContinuation2(
    result: Result.Success<AuthResponse>,
) {
    // A response without a jwt leaves the stored token untouched and skips the locale refresh.
    val jwt = result.value.jwt ?: return

    // Store the value from the response in the saved token.
    tokenStore.updateData { token -> CorrectEmailTokenContinuation(token, jwt) }

    localeSettings.sendPushToken()
}
