/*
 * Runs on a successful auth result: writes the returned jwt into the token store, then sends the
 * push token.
 */
package com.belbero.repository.account

import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result

/**
 * Updates the token after authorization
 */
internal class LoginAuthLambda(private val accountRepository: AccountRepository) :
    suspend (Result.Success<AuthResponse>) -> Unit {

    override suspend fun invoke(result: Result.Success<AuthResponse>) {
        // A null jwt stops here, so neither the token nor the push token is touched.
        val jwt = result.value.jwt ?: return
        accountRepository.tokenStore.updateData(LoginTokenLambda(jwt))
        accountRepository.localeSettings.sendPushToken()
    }
}
