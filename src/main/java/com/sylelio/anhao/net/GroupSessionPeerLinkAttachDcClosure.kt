package com.sylelio.anhao.net

import org.webrtc.DataChannel

internal class GroupSessionPeerLinkAttachDcClosure(
    private val link: GroupSession.PeerLink,
    private val channel: DataChannel,
    private val session: GroupSession
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        // Events from a channel that has been replaced on this link are ignored.
        if (link.dc != channel) return
        session.notifyCount()
        when (channel.state()) {
            DataChannel.State.OPEN -> {
                // Once open, any pending self-heal is cancelled so a recovered link is not torn
                // down.
                link.healScheduled = false
                session.mainHandler.removeCallbacks(link.healRunnable)
                // DC 真正就绪一刻再广播身份
                session.announcePresence()
            }

            // A closing channel starts a self-heal after 900 ms.
            DataChannel.State.CLOSING, DataChannel.State.CLOSED ->
                link.scheduleSelfHeal(900)

            else -> {}
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer?) {
        if (buffer == null) return
        // The buffer is copied out in full before being handed over as bytes.
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        session.handleIncoming(link.remoteId, bytes)
    }
}
