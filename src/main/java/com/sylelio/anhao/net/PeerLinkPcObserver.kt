/*
 * Handles one peer connection's events for its link. ICE state changes drive recovery and refresh
 * the session's count. Local candidates go out through signalling, and a data channel opened by
 * the remote side is attached to the link. When a non-TURN attempt fails and the session has TURN
 * available, the link escalates to TURN. Otherwise, and on disconnect or close, a self-heal is
 * scheduled with a delay that depends on the state.
 */
package com.sylelio.anhao.net

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class PeerLinkPcObserver(
    private val link: GroupSession.PeerLink,
    private val session: GroupSession
) : PeerConnection.Observer {
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        when (state) {
            PeerConnection.IceConnectionState.CONNECTED,
            PeerConnection.IceConnectionState.COMPLETED -> {
                link.healScheduled = false
                session.mainHandler.removeCallbacks(link.healRunnable)
                // Tells the optional onPathHint callback whether the working path uses TURN.
                session.onPathHint?.invoke(link.useTurn)
                session.notifyCount()
            }
            PeerConnection.IceConnectionState.FAILED -> {
                // Escalation happens only from a non-TURN link, so a link already on TURN, or a
                // session without TURN, falls back to self-heal with delay 800.
                if (!link.useTurn && session.turnAvailable) {
                    link.escalateToTurn()
                } else {
                    link.scheduleSelfHeal(800)
                }
                session.notifyCount()
            }
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                session.notifyCount()
                link.scheduleSelfHeal(3500)
            }
            PeerConnection.IceConnectionState.CLOSED -> {
                session.notifyCount()
                link.scheduleSelfHeal(1000)
            }
            else -> {}
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(c: IceCandidate?) {
        if (c == null) return
        // While the link is not on TURN, relay candidates are withheld, so the remote side only
        // learns non-relay paths.
        if (!link.useTurn && c.sdp.contains(" typ relay", ignoreCase = true)) return
        // The JSON carries sdpMid, sdpMLineIndex and the candidate line, which the remote side
        // needs to rebuild an IceCandidate.
        val o = JSONObject()
            .put("sdpMid", c.sdpMid)
            .put("sdpMLineIndex", c.sdpMLineIndex)
            .put("candidate", c.sdp)
        session.signalSend("ice", link.remoteId, o.toString())
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}

    override fun onDataChannel(channel: DataChannel?) {
        if (channel != null) link.attachDc(channel)
    }

    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
}
