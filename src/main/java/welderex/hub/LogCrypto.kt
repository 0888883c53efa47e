package welderex.hub

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Log text cipher: AES-GCM keyed by the SHA-256 of the password, written as Base64 of the 12-byte
 * IV followed by the ciphertext. GCM authenticates, so a wrong password is refused with null.
 */
object LogCrypto {
    private const val IV_SIZE = 12

    fun encrypt(content: String?, password: String?): String? {
        if (content == null || password == null) {
            return null
        }
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(content.toByteArray())
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decrypt(content: String?, password: String?): String? {
        if (content == null || password == null) {
            return null
        }
        return try {
            val bytes = Base64.decode(content, Base64.NO_WRAP)
            val cipher = cipher(Cipher.DECRYPT_MODE, password, bytes.copyOf(IV_SIZE))
            String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE))
        } catch (e: Exception) {
            null
        }
    }

    private fun cipher(mode: Int, password: String, iv: ByteArray): Cipher {
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password.toByteArray()), "AES")
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
    }
}
