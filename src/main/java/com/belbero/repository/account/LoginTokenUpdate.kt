package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken

/**
 * Returns a copy holding the given jwt; other fields are kept.
 */
internal fun LoginTokenUpdate(
    token: IdToken,
    jwt: String,
): IdToken = token.copy(jwt = jwt)
