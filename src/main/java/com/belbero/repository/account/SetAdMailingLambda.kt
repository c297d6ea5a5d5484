/*
 * On a successful account result, ignores the returned account and applies
 * SetAdMailingAccountsLambda to the tracker with the requested flag.
 */
package com.belbero.repository.account

import com.belbero.model.account.Account
import datapoint.Result

internal class SetAdMailingLambda(
    private val accountRepository: AccountRepository,
    private val accountId: Long,
    private val adMailing: Boolean
) : suspend (Result.Success<Account>) -> Unit {

    override suspend fun invoke(result: Result.Success<Account>) {
        accountRepository.tracker.updateData(SetAdMailingAccountsLambda(accountId, adMailing))
    }

}
