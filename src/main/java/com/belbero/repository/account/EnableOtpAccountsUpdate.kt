package com.belbero.repository.account

import com.belbero.model.account.Account
import com.belbero.model.account.TwoFaState

internal fun EnableOtpAccountsUpdate(
    list: List<Account>,
    id: Long,
): List<Account> {
    // Only the first account with the given id is updated.
    val ind = list.indexOfFirst { it.id == id }
    // An unknown id gives ind -1, so no index matches and every account is returned unchanged.
    return list.mapIndexed { i, account ->
        if (i == ind) account.copy(twoFa = TwoFaState.ACTIVE) else account
    }
}
