/*
 * Token-store transform that keeps the IdToken and replaces only its jwt.
 */
package com.belbero.repository.account

import com.belbero.model.bootstrap.IdToken

internal class LoginTokenLambda(private val jwt: String) : suspend (IdToken) -> IdToken {

    override suspend fun invoke(data: IdToken) = data.copy(jwt = jwt)

}
