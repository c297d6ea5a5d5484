/*
 * After a successful enable call, marks the tracked account with this id as two-factor active.
 */
package com.belbero.repository.account

import com.belbero.model.account.OtpCodesResponse
import datapoint.Result

internal suspend fun AccountRepository.EnableOtpContinuation2(
    id: Long,
    result: Result.Success<OtpCodesResponse>,
) {
    tracker.updateData { list -> EnableOtpAccountsUpdate(list, id) }
}
