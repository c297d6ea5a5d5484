package com.belbero.repository.account

import com.belbero.model.account.Workspace
import datapoint.Result

internal suspend fun AccountRepository.CreateWorkspaceContinuation2(
    id: Long,
    result: Result.Success<Workspace>,
) {
    // The account list is updated before the token; an unknown id still updates the token.
    tracker.updateData { list -> WorkspaceAccountUpdate(list, id, result) }
    // The token now carries the new workspace's profile id.
    tokenStore.updateData { token -> WorkspaceTokenUpdate(token, result) }
}
