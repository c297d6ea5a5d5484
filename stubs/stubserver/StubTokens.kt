// The stubs/ stand-in for the app's server: its JWT-like session tokens and the one-time
// passwords of two-factor sign-in (the app's own server can't be had here).
package stubserver

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** A session: the accounts it signed in to. */
class Session(val id: String, val accountIds: Set<Long>)

/**
 * Signs and checks tokens of the form header.payload.signature (HS256 over a secret made when
 * the server starts), so a token of an earlier run or a changed token is refused.
 */
class StubTokens {
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val revoked = HashSet<String>()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun issue(accountIds: Set<Long>): String {
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = buildJsonObject {
            put("sid", randomString(16))
            putJsonArray("accounts") { accountIds.sorted().forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } }
            put("iat", System.currentTimeMillis() / 1000)
        }
        val body = header + "." + encoder.encodeToString(payload.toString().toByteArray())
        return body + "." + encoder.encodeToString(sign(body))
    }

    /** The session of a valid token, or null for a missing, forged or revoked one. */
    @Synchronized
    fun verify(token: String?): Session? {
        val parts = token?.removePrefix("Bearer ")?.trim()?.split('.') ?: return null
        if (parts.size != 3) return null
        val expected = encoder.encodeToString(sign(parts[0] + "." + parts[1]))
        if (!java.security.MessageDigest.isEqual(expected.toByteArray(), parts[2].toByteArray())) return null
        return runCatching {
            val payload = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
            val sid = payload["sid"]!!.jsonPrimitive.content
            if (sid in revoked) return null
            Session(sid, payload["accounts"]!!.jsonArray.map { it.jsonPrimitive.long }.toSet())
        }.getOrNull()
    }

    @Synchronized
    fun revoke(session: Session) {
        revoked += session.id
    }

    fun randomString(length: Int, alphabet: String = "abcdefghijklmnopqrstuvwxyz"): String =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    fun randomDigits(length: Int): String = randomString(length, "0123456789")

    private fun sign(text: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        doFinal(text.toByteArray())
    }

    companion object {
        private const val BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

        fun newOtpSecret(random: SecureRandom = SecureRandom()): String =
            String(CharArray(32) { BASE32[random.nextInt(32)] })

        /** RFC 6238 time-based code (30 s steps, 6 digits, HMAC-SHA1), as authenticator apps make. */
        fun totp(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
            val key = base32Decode(secret)
            val counter = ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array()
            val hash = Mac.getInstance("HmacSHA1").run {
                init(SecretKeySpec(key, "HmacSHA1"))
                doFinal(counter)
            }
            val offset = hash.last().toInt() and 0x0f
            val binary = ((hash[offset].toInt() and 0x7f) shl 24) or
                ((hash[offset + 1].toInt() and 0xff) shl 16) or
                ((hash[offset + 2].toInt() and 0xff) shl 8) or
                (hash[offset + 3].toInt() and 0xff)
            return (binary % 1_000_000).toString().padStart(6, '0')
        }

        private fun base32Decode(text: String): ByteArray {
            var buffer = 0
            var bits = 0
            val out = java.io.ByteArrayOutputStream()
            for (c in text.uppercase()) {
                val value = BASE32.indexOf(c)
                if (value < 0) continue
                buffer = (buffer shl 5) or value
                bits += 5
                if (bits >= 8) {
                    out.write((buffer shr (bits - 8)) and 0xff)
                    bits -= 8
                }
            }
            return out.toByteArray()
        }
    }
}
