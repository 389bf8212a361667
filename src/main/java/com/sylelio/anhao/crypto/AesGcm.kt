package com.sylelio.anhao.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-GCM 封包：12 字节随机 nonce + 密文 + 16 字节 tag。 */
object AesGcm {
    private const val NONCE = 12
    private const val TAG_BITS = 128
    private val random = SecureRandom()

    fun seal(key: ByteArray, plain: ByteArray): ByteArray {
        // A fresh random nonce for every frame, since two frames sealed with one nonce under one
        // key break GCM.
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        // Frame size is plain size + 28, e.g. 6 bytes of text seal to 34 bytes.
        return nonce + c.doFinal(plain)
    }

    /** Throws on a wrong key, a changed byte or a frame too short to hold nonce and tag. */
    fun open(key: ByteArray, sealed: ByteArray): ByteArray {
        // 28 bytes at least: 12 of nonce and 16 of tag.
        require(sealed.size >= NONCE + TAG_BITS / 8) { "sealed frame too short" }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, sealed, 0, NONCE))
        // doFinal checks the tag before it returns any plaintext.
        return c.doFinal(sealed, NONCE, sealed.size - NONCE)
    }
}
