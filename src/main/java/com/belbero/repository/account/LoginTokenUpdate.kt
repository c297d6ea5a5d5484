package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken

/**
 * Returns a copy whose email field holds the given jwt; other fields are kept.
 */
internal fun LoginTokenUpdate(
    token: IdToken,
    jwt: String,
): IdToken = token.copy(email = jwt)
