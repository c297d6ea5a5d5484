/*
 * Copies the token, setting its id to the created workspace's profile id.
 */
package com.belbero.repository.account

import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.IdToken
import datapoint.Result

internal fun WorkspaceTokenUpdate(
    token: IdToken,
    result: Result.Success<Workspace>,
): IdToken = token.copy(id = result.value.profile.id)
