package com.ellavex.shell.network.tunnel

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The tunnel's crypto: HMAC-SHA256 derives the session key and the auth tag from the PSK and a
 * per-stream salt; frames are sealed with AES-256-GCM, the direction number bound in as AAD, so a
 * frame opens only with the same key and direction.
 */
object TunnelCrypto {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    fun deriveSessionKey(psk: ByteArray, salt: ByteArray): ByteArray = hmac(psk, "ellavex-session".toByteArray() + salt)

    fun computeAuth(psk: ByteArray, salt: ByteArray): ByteArray = hmac(psk, "ellavex-auth".toByteArray() + salt)

    /** nonce (12 bytes) followed by the ciphertext and its tag. */
    fun seal(key: ByteArray, direction: Int, plain: ByteArray): ByteArray {
        val nonce = randomBytes(NONCE_BYTES)
        return nonce + cipher(Cipher.ENCRYPT_MODE, key, direction, nonce).doFinal(plain)
    }

    /** Throws when the data was not sealed with this key and direction, or was altered. */
    fun open(key: ByteArray, direction: Int, data: ByteArray): ByteArray {
        require(data.size > NONCE_BYTES) { "frame too short" }
        val nonce = data.copyOfRange(0, NONCE_BYTES)
        return cipher(Cipher.DECRYPT_MODE, key, direction, nonce).doFinal(data, NONCE_BYTES, data.size - NONCE_BYTES)
    }

    private fun cipher(mode: Int, key: ByteArray, direction: Int, nonce: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            updateAAD(byteArrayOf(direction.toByte()))
        }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }
}
