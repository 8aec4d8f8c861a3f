/*
 * Wraps the standard JCE ChaCha20-Poly1305 cipher for one-shot sealing and opening with a 32-byte
 * key, a 12-byte nonce and optional associated data, making a new Cipher for every call.
 */
package ru.bradelin.viewer.transport

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Aead {
    // AEAD ChaCha20-Poly1305 через стандартную JCE.
    private const val TRANSFORM = "ChaCha20-Poly1305"

    fun encrypt(key32: ByteArray, nonce12: ByteArray, aad: ByteArray, plain: ByteArray): ByteArray {
        require(key32.size == 32) { "key must be 32 bytes" }
        require(nonce12.size == 12) { "nonce must be 12 bytes" }
        val c = Cipher.getInstance(TRANSFORM)
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key32, "ChaCha20"), IvParameterSpec(nonce12))
        if (aad.isNotEmpty()) c.updateAAD(aad)
        // The result is the plaintext length plus 16 bytes, so a 100-byte input yields 116 bytes.
        return c.doFinal(plain) // ciphertext || tag (16)
    }

    // Расшифровать и проверить тег. Возвращает null при неверном теге/ключе.
    fun decrypt(key32: ByteArray, nonce12: ByteArray, aad: ByteArray, cipherAndTag: ByteArray): ByteArray? {
        // Anything shorter than the 16-byte tag cannot be valid, so it is rejected before any
        // cipher work.
        if (key32.size != 32 || nonce12.size != 12 || cipherAndTag.size < Mt.AEAD_TAG_SIZE) return null
        return try {
            val c = Cipher.getInstance(TRANSFORM)
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key32, "ChaCha20"), IvParameterSpec(nonce12))
            if (aad.isNotEmpty()) c.updateAAD(aad)
            // A wrong key, nonce, AAD or tag makes doFinal throw, and the catch below turns that
            // into null.
            c.doFinal(cipherAndTag)
        } catch (e: Exception) { null }
    }
}
