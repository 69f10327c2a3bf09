package app.messaging

import java.security.MessageDigest
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs the message parts so tampering with them in flight is detectable. The digest is
 * HMAC-SHA256 keyed with the connection key's bytes, hex-lowercase; an empty key turns signing off.
 */
class MessageSigner(key: String) {
    private val signingKey =
        if (key.isNotEmpty()) SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256") else null

    /** The hex digest a message with these parts carries, or `""` when signing is off. */
    fun sign(parts: List<ByteArray>): String {
        val key = signingKey ?: return ""
        // A fresh Mac on every call, because a Mac instance keeps state between update calls and
        // is not safe to share across threads.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        parts.forEach(mac::update)
        return HexFormat.of().formatHex(mac.doFinal())
    }

    /** Whether [signature] is the one [sign] produces for these parts. */
    fun verify(
        signature: String,
        parts: List<ByteArray>,
    ): Boolean {
        if (signingKey == null) {
            // With signing off, every signature is accepted.
            return true
        }
        val expected = sign(parts).toByteArray(Charsets.US_ASCII)
        // sign always yields lowercase hex, so uppercase hex from the sender still matches.
        val actual = signature.lowercase().toByteArray(Charsets.US_ASCII)
        // Constant-time comparison, so the time taken doesn't show how many leading bytes matched.
        return MessageDigest.isEqual(expected, actual)
    }
}
