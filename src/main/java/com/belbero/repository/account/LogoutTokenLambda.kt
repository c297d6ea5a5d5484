/*
 * Token-store transform from a logout response, for example id 42 with a null jwt becomes id -1
 * with an empty jwt.
 */
package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.account.model.auth.AuthResponse
import datapoint.Result

internal class LogoutTokenLambda(
    private val result: Result.Success<AuthResponse>
) : suspend (IdToken) -> IdToken {

    override suspend fun invoke(data: IdToken): IdToken {
        val jwt = result.value.jwt
        // The id is kept only while a token is returned
        val id = if (jwt != null) data.id else -1L
        // The stored jwt is always overwritten.
        return data.copy(id = id, jwt = jwt.orEmpty())
    }

}
