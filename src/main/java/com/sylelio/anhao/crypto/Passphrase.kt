package com.sylelio.anhao.crypto

import java.security.MessageDigest
import java.text.Normalizer
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** 暗号 → 房间号 + 群密钥。服务器只见房间号，推不出密钥。 */
object Passphrase {
    /**
     * NFKC folds full-width forms into their plain ones, and blanks around the text are dropped, so
     * the same passphrase typed on different keyboards meets in one room.
     */
    fun normalize(raw: String): String = Normalizer.normalize(raw, Normalizer.Form.NFKC).trim()

    /** 32 hex characters of SHA-256 under the room label: query-safe, one-way. */
    fun roomToken(normalized: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("anhao/room/v1\u0000$normalized".toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }

    /** 32-byte AES key: PBKDF2-HMAC-SHA256 under the key label, unrelated to the room token. */
    fun groupKey(normalized: String): ByteArray {
        // The salt is a fixed label, so every phone derives the same key from the same passphrase;
        // 100 000 rounds make each guess costly; 256 bits gives 32 bytes.
        val spec = PBEKeySpec(normalized.toCharArray(), "anhao/key/v1".toByteArray(Charsets.UTF_8), 100_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
