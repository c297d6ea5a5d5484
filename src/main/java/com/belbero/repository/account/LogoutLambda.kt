/*
 * Runs after a successful logout response: it rewrites the stored token through LogoutTokenLambda,
 * reads it back, and only if the jwt is now empty clears every LongKeyCache and the
 * DataStoreRegistry in the root scope, then refreshes Config.
 */
package com.belbero.repository.account

import com.belbero.repository.account.model.auth.AuthResponse
import app.cache2.LongKeyCache
import app.config.Config
import app.datastore2.DataStoreRegistry
import datapoint.Result

/**
 * Updates the token after logout and clears stored data if no token remains.
 */
internal class LogoutLambda(private val accountRepository: AccountRepository) :
    suspend (Result.Success<AuthResponse>) -> Unit {

    override suspend fun invoke(result: Result.Success<AuthResponse>) {
        accountRepository.tokenStore.updateData(LogoutTokenLambda(result))
        val idToken = accountRepository.tokenStore.firstValue()
        // A non-empty jwt means the response still carried a token, so cached data stays.
        if (idToken.jwt.isNotEmpty()) {
            return
        }
        accountRepository.getKoin().scopeRegistry.rootScope.getAll<LongKeyCache<*>>(LongKeyCache::class).forEach {
            it.clear()
        }
        accountRepository.getKoin().scopeRegistry.rootScope.get<DataStoreRegistry>().clear()
        Config.refresh()
    }

}
