/*
 * Tests GroupSession in one Robolectric process by wiring two sessions' signalSend callbacks to
 * each other through the main looper instead of a server. until(), also used by AppTest, is the
 * wait loop. It idles the looper in 20 ms steps and sleeps 20 ms, so posted work and real network
 * threads both advance, and it fails after the given seconds. The cases cover a crossed offer
 * exchange carrying text, an image and a 300 000-byte file, the decrypt-error message for a frame
 * under another key, and a renegotiation with the relay hint once no link opens.
 */
package com.sylelio.anhao

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sylelio.anhao.crypto.AesGcm
import com.sylelio.anhao.crypto.Passphrase
import com.sylelio.anhao.net.GroupSession
import com.sylelio.anhao.net.GroupSession.ChatIncoming
import com.sylelio.anhao.net.IceBundle
import com.sylelio.anhao.net.IceEndpoint
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock in step with real time, until [done]. */
fun until(seconds: Int = 30, done: () -> Boolean) {
    // The deadline uses the wall clock, not the looper's clock.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // This moves the looper's clock 20 ms and runs whatever falls due, delayed posts included.
        // The sleep then lets real threads catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class GroupSessionTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val key = Passphrase.groupKey("月光")
    private val main = Handler(Looper.getMainLooper())
    private val stun = IceEndpoint(listOf("stun:127.0.0.1:3478"))

    /**
     * Each Phone records incoming messages, the sent signal types, its connected count and its
     * relay hint.
     */
    private inner class Phone(val id: String, nick: String, ice: IceBundle = IceBundle(listOf(stun), false)) {
        lateinit var other: Phone
        val inbox = CopyOnWriteArrayList<ChatIncoming>()
        val signals = CopyOnWriteArrayList<String>()
        var connected = 0
        var relay = false
        // The signal callback records each type and, once other is set, hands it to the other
        // session with this phone's id as sender. Sends made before that are only recorded.
        // onPeerCount keeps only the count.
        val session: GroupSession = GroupSession(
            ctx, key, ice, id, nick,
            signalSend = { t, _, payload ->
                signals.add(t)
                // Frames go through the main looper, as the signal server and ChatEngine hand them on.
                if (::other.isInitialized) main.post { other.session.onSignal(t, id, payload) }
            },
            onMessage = { inbox.add(it) },
            onPeerCount = { c, _ -> connected = c },
            onPathHint = { relay = it },
        )
    }

    @Test
    fun twoSessionsOpenAChannelAndCarryTextImageAndFile() {
        val a = Phone("pa", "阿甲")
        val b = Phone("pb", "阿乙")
        a.other = b
        b.other = a
        // Both offer at once, as a joiner and the members it meets do.
        a.session.connectTo("pb")
        b.session.connectTo("pa")
        until(20) { a.connected == 1 && b.connected == 1 }
        a.session.sendText("text", "你好")
        a.session.sendImage(byteArrayOf(1, 2, 3))
        // Larger than one data channel message may be.
        val big = ByteArray(300_000) { it.toByte() }
        a.session.sendFile("a.bin", "application/octet-stream", big)
        // The wait ends when exactly three user messages have arrived, and then each is checked
        // byte for byte.
        until { b.inbox.count { it.type in listOf("text", "image", "file") } == 3 }
        val text = b.inbox.first { it.type == "text" }
        assertEquals(listOf("你好", "pa", "阿甲"), listOf(text.body, text.fromPeer, text.fromNick))
        assertFalse(text.mine)
        assertArrayEquals(byteArrayOf(1, 2, 3), b.inbox.first { it.type == "image" }.imageBytes)
        val file = b.inbox.first { it.type == "file" }
        assertEquals(listOf("a.bin", "application/octet-stream"), listOf(file.fileName, file.mime))
        assertArrayEquals(big, file.fileBytes)
        a.session.close()
        b.session.close()
    }

    @Test
    fun frameUnderAnotherKeyGivesTheDecryptError() {
        val b = Phone("pb", "阿乙")
        // The frame is handed straight to handleIncoming, so no link is needed. Opening fails and
        // exactly one error message is expected.
        b.session.handleIncoming("px", AesGcm.seal(Passphrase.groupKey("别的暗号"), "{}".toByteArray()))
        assertEquals(listOf("error" to "无法解密。请确认双方暗号一致。"), b.inbox.map { it.type to it.body })
    }

    @Test
    fun linkNotOpenIn8sIsRenegotiatedThroughTurn() {
        val turn = IceEndpoint(listOf("turn:127.0.0.1:3478"), "u", "p")
        val a = Phone("pa", "阿甲", IceBundle(listOf(stun, turn), true))
        // No peer is wired, so the offer goes nowhere and the link never opens.
        a.session.connectTo("nobody")
        until { "offer" in a.signals }
        // The looper clock jumps 8 s at once, so the renegotiation timer fires without a real
        // wait. A second offer and a relay hint of true follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        until { a.signals.count { it == "offer" } == 2 }
        assertTrue(a.relay)
        a.session.close()
    }
}
