/*
 * Applies a successful workspaces response: the tracker's data is replaced wholesale, and when
 * meta carries a jwt the token store is overwritten with a new IdToken built from it alone, then
 * the push token is sent.
 */
package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.account.model.WorkspacesResponse
import datapoint.Result

/**
 * Stores the received workspaces and, if present, the received token.
 */
internal class UpdateWorkspacesLambda(private val accountRepository: AccountRepository) :
    suspend (Result.Success<WorkspacesResponse>) -> Unit {

    override suspend fun invoke(result: Result.Success<WorkspacesResponse>) {
        accountRepository.tracker.replaceData(result.value.data)
        val jwt = result.value.meta.jwt
        if (jwt != null) {
            accountRepository.tokenStore.replaceData(IdToken(jwt = jwt))
            accountRepository.localeSettings.sendPushToken()
        }
    }

}
