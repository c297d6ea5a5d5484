// Stand-in for the outside sign-in services that the app signs in through and that can't be had here
// (VK ID and Yandex ID): each holds the person signed in to it on this device, hands the SDK stand-ins
// (stubs/com/vk/id, stubs/com/yandex/authsdk) a one-time code or an access token for that person, and
// tells the stubs/ server (stubserver) whose a code or token is, as the service's own API tells the
// app's server. A VK code is good once, for the PKCE verifier, state and device it was issued for.
package stubsignin

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object SignInServices {
    /** The email of the person signed in to VK ID on this device. */
    @Volatile
    var vkUser: String = "vk.user@example.test"

    /** The email of the person signed in to Yandex ID on this device. */
    @Volatile
    var yandexUser: String = "yandex.user@example.test"

    private class VkCode(val challenge: String?, val state: String?, val deviceId: String, val email: String)

    private val random = SecureRandom()
    private val vkCodes = HashMap<String, VkCode>()
    private val yandexTokens = HashMap<String, String>()

    internal fun randomString(bytes: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

    /** The PKCE S256 challenge of [codeVerifier]. */
    internal fun s256(codeVerifier: String?): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.orEmpty().toByteArray(Charsets.ISO_8859_1)))

    /** A code for [vkUser], bound to the PKCE [codeChallenge] (S256) and [state]; the code and the device id. */
    @Synchronized
    fun issueVkCode(codeChallenge: String?, state: String?): Pair<String, String> {
        val code = randomString(24)
        val deviceId = randomString(12)
        vkCodes[code] = VkCode(codeChallenge, state, deviceId, vkUser)
        return code to deviceId
    }

    /** The email whose [code] this is, once, when the verifier, state and device match; else null. */
    @Synchronized
    fun redeemVkCode(code: String?, codeVerifier: String?, state: String?, deviceId: String?): String? {
        val issued = vkCodes.remove(code ?: return null) ?: return null
        return issued.email.takeIf { s256(codeVerifier) == issued.challenge && state == issued.state && deviceId == issued.deviceId }
    }

    /** An access token for [yandexUser]. */
    @Synchronized
    fun issueYandexToken(): String = randomString(24).also { yandexTokens[it] = yandexUser }

    /** The email whose Yandex access [token] this is, or null. */
    @Synchronized
    fun yandexUserOf(token: String?): String? = yandexTokens[token]
}
