package az.noqta.desktop.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals the files that hold tokens (session.json, the terminal files) with AES-GCM under a key
 * bound to this install's [DeviceIdentity.id], so a copied or edited file does not open.
 */
object TokenBox {
    private const val PREFIX = "nq1:"
    private const val IV_BYTES = 12

    private fun key(): SecretKeySpec = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("noqta-token-box|${DeviceIdentity.id}".toByteArray()),
        "AES",
    )

    fun seal(plain: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return PREFIX + Base64.getEncoder().encodeToString(iv + c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** The sealed text's plain form; throws when it is not a seal of this install or was changed. */
    fun open(sealed: String): String {
        require(sealed.startsWith(PREFIX)) { "not sealed" }
        val all = Base64.getDecoder().decode(sealed.removePrefix(PREFIX).trim())
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, all, 0, IV_BYTES))
        return String(c.doFinal(all, IV_BYTES, all.size - IV_BYTES), Charsets.UTF_8)
    }
}
