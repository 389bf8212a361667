/*
 * Watches one link's data channel. A state change refreshes the session's count. On open it
 * cancels any pending self-heal and announces presence, and on closing or closed it schedules a
 * self-heal. Incoming messages arrive as chunks, which are joined and handed to the session with
 * the link's remote id.
 */
package com.sylelio.anhao.net

import java.io.ByteArrayOutputStream
import org.webrtc.DataChannel

internal class PeerLinkDcObserver(
    private val link: GroupSession.PeerLink,
    private val channel: DataChannel,
    private val session: GroupSession
) : DataChannel.Observer {
    private val pending = ByteArrayOutputStream()

    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        // Events from a channel that the link has since replaced are ignored.
        if (link.dc != channel) return
        session.notifyCount()
        when (channel.state()) {
            DataChannel.State.OPEN -> {
                link.healScheduled = false
                session.mainHandler.removeCallbacks(link.healRunnable)
                // DC 真正就绪一刻再广播身份
                session.announcePresence()
            }

            DataChannel.State.CLOSING, DataChannel.State.CLOSED ->
                link.scheduleSelfHeal(900)

            else -> {}
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer?) {
        if (buffer == null) return
        // The buffer is copied out in full; chunks are joined until the one led by 0.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        // Byte 0 of each chunk is only a marker and is skipped, while the remaining bytes build up
        // in pending across calls.
        pending.write(bytes, 1, bytes.size - 1)
        if (bytes[0] != 0.toByte()) return
        session.handleIncoming(link.remoteId, pending.toByteArray())
        // Clearing after delivery makes the next message start empty.
        pending.reset()
    }
}
