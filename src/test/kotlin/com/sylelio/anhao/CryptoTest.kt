/*
 * Checks the crypto helpers on plain JVM. Spacing and full-width variants of one passphrase give
 * the same room token and key, while one changed character gives different ones. The token is
 * lower-case hex that does not begin the key's hex. AES-GCM frames use a fresh nonce on every
 * seal, and they fail to open under another key or after a one-bit change.
 */
package com.sylelio.anhao

import com.sylelio.anhao.crypto.AesGcm
import com.sylelio.anhao.crypto.Passphrase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoTest {
    @Test
    fun passphraseVariantsMeetAndOthersDoNot() {
        val typed = Passphrase.normalize("  月光 ABC123 ")
        val fullWidth = Passphrase.normalize("月光　ＡＢＣ１２３")
        assertEquals(Passphrase.roomToken(typed), Passphrase.roomToken(fullWidth))
        assertArrayEquals(Passphrase.groupKey(typed), Passphrase.groupKey(fullWidth))
        val other = Passphrase.normalize("月光 ABC124")
        assertNotEquals(Passphrase.roomToken(typed), Passphrase.roomToken(other))
        assertFalse(Passphrase.groupKey(typed).contentEquals(Passphrase.groupKey(other)))
    }

    @Test
    fun roomTokenIsQuerySafeAndTellsNothingOfTheKey() {
        val p = Passphrase.normalize("a b&c=d?")
        val token = Passphrase.roomToken(p)
        // The token holds 16 digest bytes as 32 hex digits, and the pattern accepts 16 or more.
        assertTrue(token, token.matches(Regex("[0-9a-f]{16,}")))
        val key = Passphrase.groupKey(p)
        assertEquals(32, key.size)
        assertFalse(key.joinToString("") { "%02x".format(it) }.startsWith(token.take(8)))
    }

    @Test
    fun sealedFramesOpenOnlyUnderTheirKeyAndUnchanged() {
        val key = Passphrase.groupKey("k1")
        val sealed = AesGcm.seal(key, "你好".toByteArray())
        // Sealing the same text twice differs because each seal draws a random nonce.
        assertFalse(sealed.contentEquals(AesGcm.seal(key, "你好".toByteArray())))
        assertEquals("你好", String(AesGcm.open(key, sealed)))
        assertThrows(Exception::class.java) { AesGcm.open(Passphrase.groupKey("k2"), sealed) }
        // "你好" is 6 UTF-8 bytes, so the frame is 12 + 6 + 16 = 34 bytes. Index 17 falls in the
        // ciphertext, and flipping its low bit breaks the tag check.
        sealed[sealed.size / 2] = (sealed[sealed.size / 2].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { AesGcm.open(key, sealed) }
    }
}
