package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken

/**
 * Returns a copy of the token with only the jwt replaced; every other field is kept.
 */
internal fun CorrectEmailTokenContinuation(
    token: IdToken,
    email: String,
): IdToken = token.copy(jwt = email)
