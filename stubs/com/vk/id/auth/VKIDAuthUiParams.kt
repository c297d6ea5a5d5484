// Stand-in for the VK ID sign-in SDK's (com.vk.id) sign-in parameters, which the registry does not
// serve. Only what the app sets: the OAuth state, the PKCE code challenge and the scopes asked for.
package com.vk.id.auth

class VKIDAuthUiParams private constructor(
    val state: String?,
    val codeChallenge: String?,
    val scopes: Set<String>,
) {

    class Builder {
        var state: String? = null
        var codeChallenge: String? = null
        var scopes: Set<String> = emptySet()

        fun build(): VKIDAuthUiParams = VKIDAuthUiParams(state, codeChallenge, scopes)
    }
}
