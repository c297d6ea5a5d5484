/*
 * Returns a new account list where the account with the given id gains the created workspace.
 */
package com.belbero.repository.account

import com.belbero.model.account.Account
import com.belbero.model.account.Workspace
import datapoint.Result

internal fun WorkspaceAccountUpdate(
    list: List<Account>,
    id: Long,
    result: Result.Success<Workspace>,
): List<Account> {
    val accounts = list.toMutableList()
    val ind = accounts.indexOfFirst { it.id == id }
    // An unknown id yields an unchanged copy, and only the first matching account receives the
    // workspace.
    if (ind != -1) {
        // Append the freshly-created workspace to the owning account.
        accounts[ind] = accounts[ind].copy(workspaces = accounts[ind].workspaces + result.value)
    }
    return accounts
}
