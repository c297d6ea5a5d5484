/*
 * Account-list transform that gives the account matching accountId fresh AccountSettings holding
 * only adMailing.
 */
package com.belbero.repository.account

import com.belbero.model.account.Account
import com.belbero.model.account.AccountSettings

internal class SetAdMailingAccountsLambda(
    private val accountId: Long,
    private val adMailing: Boolean
) :
    suspend (List<Account>) -> List<Account> {

    override suspend fun invoke(data: List<Account>): List<Account> {
        val index = data.indexOfFirst { it.id == accountId }
        // No match returns the same list unchanged; with duplicate ids only the first match is
        // changed.
        if (index == -1) return data
        return data.mapIndexed { i, account ->
            if (i == index) account.copy(
                settings = AccountSettings(adMailing = adMailing)
            ) else account
        }
    }

}
