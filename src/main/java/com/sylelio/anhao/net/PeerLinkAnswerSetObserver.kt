/*
 * After the answer is applied as the remote description, marks the link's remote description as
 * set and calls its flushIce.
 */
package com.sylelio.anhao.net

internal class PeerLinkAnswerSetObserver(private val link: GroupSession.PeerLink) : GroupSession.SdpAdapter() {

    override fun onSetSuccess() {
        link.remoteDescSet = true
        link.flushIce()
    }
}
