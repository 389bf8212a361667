/*
 * Once the local offer is created, it is set as the link's local description and its SDP is sent
 * to the remote id as "offer" through the session's signalling. Nothing happens if creation
 * returned null or the link is already closed.
 */
package com.sylelio.anhao.net

import org.webrtc.SessionDescription

internal class PeerLinkOfferCreatedObserver(
    private val link: GroupSession.PeerLink,
    private val session: GroupSession
) : GroupSession.SdpAdapter() {

    override fun onCreateSuccess(desc: SessionDescription?) {
        if (desc == null || link.closed) return
        link.pc!!.setLocalDescription(GroupSession.SdpAdapter(), desc)
        session.signalSend("offer", link.remoteId, desc.description)
    }
}
