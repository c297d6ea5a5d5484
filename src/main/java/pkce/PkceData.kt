package pkce

/**
 * One PKCE sign-in attempt: the secret code verifier, its SHA-256 challenge sent with the
 * authorization request, and the random state that the answer must carry back.
 */
data class PkceData(
    val codeVerifier: String,
    val codeChallenge: String,
    val state: String,
)
