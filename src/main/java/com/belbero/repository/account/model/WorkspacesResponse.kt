/*
 * Serializable response that holds a list of accounts plus metadata carrying an optional JWT.
 */
package com.belbero.repository.account.model

import com.belbero.model.account.Account
import kotlinx.serialization.Serializable

@Serializable
class WorkspacesResponse(
    val data: List<Account>,
    val meta: Meta
) {

    @Serializable
    class Meta(val jwt: String?)

}
