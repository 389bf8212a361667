/*
 * On the answering side, once the remote offer is applied, this marks the remote description as
 * set and calls flushIce. It then creates an answer, sets it locally and sends it to the remote id
 * as "answer".
 */
package com.sylelio.anhao.net

import org.webrtc.MediaConstraints
import org.webrtc.SessionDescription

internal class PeerLinkRemoteOfferSetObserver(
    private val link: GroupSession.PeerLink,
    private val session: GroupSession
) : GroupSession.SdpAdapter() {

    override fun onSetSuccess() {
        link.remoteDescSet = true
        link.flushIce()
        link.pc!!.createAnswer(object : GroupSession.SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                // Skips the step if answer creation returned null or the link closed in the
                // meantime.
                if (desc == null || link.closed) return
                link.pc!!.setLocalDescription(GroupSession.SdpAdapter(), desc)
                session.signalSend("answer", link.remoteId, desc.description)
            }
        }, MediaConstraints())
    }
}
