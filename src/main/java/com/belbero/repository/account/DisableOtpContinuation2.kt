/*
 * Marks the tracked account with this id as two-factor inactive after success.
 */
package com.belbero.repository.account

import datapoint.Result

internal suspend fun AccountRepository.DisableOtpContinuation2(
    id: Long,
    result: Result.Success<Unit>,
) {
    tracker.updateData { list -> DisableOtpAccountsUpdate(list, id) }
}
