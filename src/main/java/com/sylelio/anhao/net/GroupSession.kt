/*
 * Runs a fully meshed group chat in which every remote id gets its own PeerLink, a WebRTC peer
 * connection plus one data channel, kept in a shared map. Signalling goes out through signalSend
 * and comes back in through onSignal, which routes each offer, answer, ICE candidate or bye to the
 * matching link. Each link first negotiates over STUN-only servers; if it is still not open after
 * TURN_FALLBACK_MS and TURN exists, it tears down and renegotiates with the full bundle. Outgoing
 * messages are JSON envelopes sealed once with the group key and fanned out in chunks to all
 * links. handleIncoming opens sealed payloads, drops repeated ids and reports each message through
 * onMessage.
 */
package com.sylelio.anhao.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.sylelio.anhao.crypto.AesGcm
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 群聊（多对多全互联）。
 *
 * 每个终端都和群里其他终端建立独立 WebRTC DataChannel，
 * 文本、图片、文件全部用同一把群密钥加密。
 */
class GroupSession(
    context: Context,
    private val groupKey: ByteArray,
    private val iceBundle: IceBundle,
    private val selfId: String,
    private val selfNick: String,
    internal val signalSend: (t: String, to: String, payload: String) -> Unit,
    private val onMessage: (ChatIncoming) -> Unit,
    private val onPeerCount: (connected: Int, total: Int) -> Unit,
    /** 某个 peerLink 已切到 TURN 中继时提示 */
    internal val onPathHint: ((needTurn: Boolean) -> Unit)? = null
) {
    private val appCtx = context.applicationContext
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One PeerLink per remote id; connectTo replaces an entry rather than adding a second one, and
     * links.size is the "total" passed to onPeerCount.
     */
    private val links = ConcurrentHashMap<String, PeerLink>()
    /**
     * Ids of received messages, used to drop duplicates in handleIncoming; the whole set is
     * cleared once it grows past 2000 entries.
     */
    private val seenIds = ConcurrentHashMap.newKeySet<String>()
    // STUN 直连优先(只 stun:,无 turn:),TURN 仅 8s 超时回退
    private val stunBundle = iceBundle.stunOnly()
    internal val turnAvailable = iceBundle.hasTurn()
    private val factory: PeerConnectionFactory

    /**
     * The factory is created here, so every PeerLink of this session builds its connection from
     * the same factory.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appCtx).createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    /**
     * Used both for echoes of our own sends (mine = true) and for received messages; fileBytes is
     * filled only for "file" and imageBytes only for "image".
     */
    data class ChatIncoming(
        val id: String,
        val type: String,
        val body: String,
        val mime: String,
        val fileName: String,
        val fileBytes: ByteArray?,
        val imageBytes: ByteArray?,
        val mine: Boolean,
        val ts: Long,
        val fromPeer: String,
        val fromNick: String = ""
    )

    /**
     * offerer decides which side re-sends an offer on TURN escalation; the answering side instead
     * re-applies lastRemoteOffer.
     */
    internal inner class PeerLink(
        val remoteId: String,
        private val offerer: Boolean
    ) {
        var pc: PeerConnection? = null
        var dc: DataChannel? = null
        /**
         * Candidates that arrive before the remote description is set are held here until flushIce
         * adds them to the current pc.
         */
        private val pendingIce = mutableListOf<IceCandidate>()
        internal var remoteDescSet = false
        internal var closed = false
        /**
         * Kept so a non-offerer link can answer the same offer again after switching to the TURN
         * bundle.
         */
        private var lastRemoteOffer: String? = null
        /**
         * Once set, it is not cleared anywhere in this class, so the fallback timer is armed at
         * most once per PeerLink.
         */
        private var turnFallbackScheduled = false
        internal var healScheduled = false
        internal var useTurn = false

        private val turnFallbackRunnable = Runnable {
            if (closed || isOpen() || useTurn) return@Runnable
            escalateToTurn()
        }

        /**
         * connectTo replaces this link in the map with a fresh offerer PeerLink for the same
         * remoteId and closes this one without a bye.
         */
        internal val healRunnable = Runnable {
            healScheduled = false
            if (closed || isOpen()) return@Runnable
            // 不发 bye,直接用同一 remoteId 重入 connectTo 重建 link
            connectTo(remoteId)
        }

        fun isOpen(): Boolean = dc?.state() == DataChannel.State.OPEN

        /** link 未打开时,延迟 delayMs 后重连一次。 */
        internal fun scheduleSelfHeal(delayMs: Long = 1_200L) {
            // Guards keep at most one heal pending, and none for a closed or already open link.
            if (closed || healScheduled || isOpen()) return
            healScheduled = true
            mainHandler.postDelayed(healRunnable, delayMs)
        }

        /** 创建 PC + DataChannel 并发 offer（被动方走 onOffer）。 */
        fun startOffer() {
            // Resets closed and cancels any pending heal so a restarted link is not healed again
            // by a stale timer.
            closed = false
            healScheduled = false
            mainHandler.removeCallbacks(healRunnable)
            ensurePc(stunBundle)
            scheduleTurnFallback()
            // The channel is created before the offer so the offer already describes it; pc!!
            // relies on ensurePc having just built a connection.
            val ch = pc!!.createDataChannel("anhao", DataChannel.Init())
            attachDc(ch)
            createAndSendOffer()
        }

        fun onOffer(sdp: String) {
            lastRemoteOffer = sdp
            if (isOpen()) return
            // Crossing offers: the side with the greater id keeps its own unanswered offer and
            // ignores this one; the other side drops its own and answers below.
            if (offerer && pc != null && !remoteDescSet && selfId > remoteId) return
            // 已有协商过的 PC 时再收到 offer:有 TURN 就改走 TURN;无论如何重建 PC 后应答
            val wasOpen = pc != null && remoteDescSet
            // An earlier PC whose remote description was set means this is a repeat negotiation,
            // so it moves to TURN if that is available.
            if (wasOpen && turnAvailable) { useTurn = true; onPathHint?.invoke(true) }
            // The old PC and its buffered candidates are discarded because they belong to the
            // previous negotiation.
            teardownPc(keepPending = false)
            ensurePc(if (useTurn) iceBundle else stunBundle)
            scheduleTurnFallback()
            applyRemoteOffer(sdp)
        }

        fun onAnswer(sdp: String) {
            // With no pc the answer is ignored.
            pc?.setRemoteDescription(PeerLinkAnswerSetObserver(this), SessionDescription(SessionDescription.Type.ANSWER, sdp))
        }

        fun onIce(payload: String) {
            try {
                val o = JSONObject(payload)
                // Missing fields fall back to org.json defaults, for example sdpMLineIndex 0.
                val c = IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
                // Malformed payloads are dropped silently by the catch below.
                if (remoteDescSet) pc?.addIceCandidate(c) else pendingIce.add(c)
            } catch (_: Exception) { }
        }

        fun sendSealed(sealed: ByteArray) {
            // Nothing is queued while the channel is missing or not open; the payload is simply
            // not delivered on this link.
            val ch = dc ?: return
            if (ch.state() != DataChannel.State.OPEN) return
            // A message over the channel's size limit never arrives, so the payload goes in chunks,
            // each led by 1 while more follow and by 0 on the last.
            var at = 0
            do {
                val n = minOf(CHUNK_BYTES, sealed.size - at)
                // For 40,000 sealed bytes and 16 KiB chunks: 16,384 bytes flagged 1, 16,384
                // flagged 1, then 7,232 flagged 0. An empty payload still sends one chunk holding
                // only the 0 flag.
                val part = byteArrayOf(if (at + n < sealed.size) 1 else 0) + sealed.copyOfRange(at, at + n)
                // Binary buffers, so the flag byte and ciphertext are sent unchanged.
                ch.send(DataChannel.Buffer(ByteBuffer.wrap(part), true))
                at += n
            } while (at < sealed.size)
        }

        fun close(sendBye: Boolean) {
            // Setting closed first makes both runnables return early if they already fired.
            closed = true
            healScheduled = false
            mainHandler.removeCallbacks(turnFallbackRunnable)
            mainHandler.removeCallbacks(healRunnable)
            // A failing signalling callback must not stop the channel and connection from closing.
            if (sendBye) { try { signalSend("bye", remoteId, "") } catch (_: Exception) { } }
            dc?.close(); pc?.close()
            dc = null; pc = null
        }

        private fun scheduleTurnFallback() {
            // Nothing to fall back to without TURN, and nothing to do once the link already uses
            // it.
            if (!turnAvailable || turnFallbackScheduled || useTurn) return
            turnFallbackScheduled = true
            mainHandler.postDelayed(turnFallbackRunnable, TURN_FALLBACK_MS)
        }

        /** 升级 TURN 回退:teardown→ensurePc(iceBundle 含 TURN)→重新协商。offerer 重发 offer,
         *  答方用 lastRemoteOffer 重新 applyRemoteOffer 按 TURN 配置应答。 */
        internal fun escalateToTurn() {
            // The runnable already checks most of these conditions, but the method is internal and
            // repeats the checks for other callers.
            if (closed || isOpen() || useTurn || !turnAvailable) return
            useTurn = true
            onPathHint?.invoke(true)
            // 升级前复位自愈状态
            healScheduled = false
            mainHandler.removeCallbacks(healRunnable)
            teardownPc(keepPending = false)
            // ensurePc only builds a new connection when pc is null, which the teardown just above
            // ensures.
            ensurePc(iceBundle)
            if (offerer) {
                val ch = pc!!.createDataChannel("anhao", DataChannel.Init())
                attachDc(ch); createAndSendOffer()
            } else lastRemoteOffer?.let { applyRemoteOffer(it) }
            // Reports the new counts because the link is not open while it renegotiates.
            notifyCount()
        }

        private fun teardownPc(keepPending: Boolean) {
            healScheduled = false
            mainHandler.removeCallbacks(healRunnable)
            val oldDc = dc; val oldPc = pc
            // Fields are cleared before closing, so code that reads dc or pc during the close
            // already sees null.
            dc = null; pc = null
            oldDc?.close(); oldPc?.close()
            healScheduled = false
            mainHandler.removeCallbacks(healRunnable)
            // Candidates arriving after this point are buffered until the new remote description
            // is set.
            remoteDescSet = false
            if (!keepPending) pendingIce.clear()
        }

        private fun createAndSendOffer() {
            pc!!.createOffer(PeerLinkOfferCreatedObserver(this, this@GroupSession), MediaConstraints())
        }

        private fun applyRemoteOffer(sdp: String) {
            pc!!.setRemoteDescription(PeerLinkRemoteOfferSetObserver(this, this@GroupSession), SessionDescription(SessionDescription.Type.OFFER, sdp))
        }


        internal fun flushIce() {
            val p = pc ?: return
            // With no pc the buffer is kept, so candidates are added later on a flush that happens
            // while a pc exists.
            pendingIce.forEach { p.addIceCandidate(it) }
            pendingIce.clear()
        }

        private fun ensurePc(bundle: IceBundle) {
            // Never replaces an existing connection, so to switch bundles the caller must tear
            // down first.
            if (pc != null) return
            val ice = ArrayList<PeerConnection.IceServer>()
            bundle.servers.forEach { ep ->
                if (ep.urls.isEmpty()) return@forEach
                val b = PeerConnection.IceServer.builder(ep.urls)
                // Credentials are attached only when a username is present, which matches STUN
                // entries that carry none.
                if (ep.username.isNotBlank()) b.setUsername(ep.username).setPassword(ep.credential)
                ice.add(b.createIceServer())
            }
            // If no usable server remains, a public Google STUN server is used so the config is
            // never empty.
            if (ice.isEmpty()) ice.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
            val cfg = PeerConnection.RTCConfiguration(ice).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceTransportsType = PeerConnection.IceTransportsType.ALL   // 显式允许 host(局域网直连) + srflx + relay
                bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
            }
            // The observer holds this link and the session, so connection events are handled for
            // this specific link.
            pc = factory.createPeerConnection(cfg, PeerLinkPcObserver(this, this@GroupSession))
        }

        internal fun attachDc(channel: DataChannel) {
            dc = channel
            channel.registerObserver(PeerLinkDcObserver(this, channel, this@GroupSession))
        }
    }

    /**
     * Empty base so subclasses override only the SdpObserver callbacks they need.
     */
    internal open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }


    fun connectTo(remoteId: String) {
        // This call always makes the local side the offerer; an open link is left untouched.
        if (remoteId == selfId) return
        // 已 open 就不重建;没开则清旧起新
        val old = links[remoteId]
        if (old != null && old.isOpen()) return
        // The stale link is closed without a bye, so the remote keeps its own entry and sees the
        // new offer.
        old?.close(false)
        val link = PeerLink(remoteId, true)
        links[remoteId] = link
        link.startOffer()
        notifyCount()
    }

    fun onRemoteJoin(remoteId: String) {
        if (remoteId == selfId) return
        val link = links[remoteId]
        // An open link needs no work beyond refreshing the counts.
        if (link != null && link.isOpen()) notifyCount() else connectTo(remoteId)
    }

    fun onRemoteLeave(remoteId: String) {
        links.remove(remoteId)?.close(false)
        notifyCount()
    }

    /**
     * Because connectTo skips open links, calling this again with the same ids only restarts links
     * that are not open.
     */
    fun rebindMesh(remoteIds: Collection<String>) {
        remoteIds.forEach { id -> if (id.isNotBlank() && id != selfId) connectTo(id) }
        notifyCount()
    }

    /**
     * By default it scans our own link keys, so it only retries peers we already know.
     */
    fun healDeadLinks(remoteIds: Collection<String> = links.keys) {
        var healed = 0
        remoteIds.forEach { id ->
            if (id.isBlank() || id == selfId) return@forEach
            val link = links[id]
            if (link == null || !link.isOpen()) {
                healed++
                connectTo(id)
            }
        }
        if (healed > 0) notifyCount()
    }

    /** 信令分发:offer 没有对应 link 时被动建链;answer/ice 按 from 路由。 */
    fun onSignal(t: String, from: String, payload: String) {
        // Signals from ourselves or with no sender are ignored.
        if (from.isBlank() || from == selfId) return
        when (t) {
            "offer" -> {
                // 被动建链:没有对应 link 才新建
                val link = links.getOrPut(from) { PeerLink(from, false) }
                link.onOffer(payload)
                notifyCount()      // 被动建链登记了 link,立刻推计数
            }
            "answer" -> links[from]?.onAnswer(payload)
            "ice" -> links[from]?.onIce(payload)
            "bye" -> onRemoteLeave(from)
        }
    }

    fun sendText(type: String, body: String) {
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        val plain = baseEnvelope(type, id, ts)
            .put("body", body)
            .toString().toByteArray(Charsets.UTF_8)
        // The local echo is produced even when no link is open, so the sender always sees its own
        // message.
        fanout(plain)
        onMessage(ChatIncoming(id, type, body, "", "", null, null, true, ts, selfId, selfNick))
    }

    fun sendImage(jpeg: ByteArray, caption: String = "") {
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        // NO_WRAP keeps the Base64 on one line inside the JSON; handleIncoming decodes it with
        // DEFAULT, which accepts this.
        val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val plain = baseEnvelope("image", id, ts)
            .put("body", caption).put("mime", "image/jpeg").put("b64", b64)
            .toString().toByteArray(Charsets.UTF_8)
        fanout(plain)
        onMessage(ChatIncoming(id, "image", caption, "image/jpeg", "", null, jpeg, true, ts, selfId, selfNick))
    }

    fun sendFile(name: String, mime: String, bytes: ByteArray) {
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A blank mime becomes the generic binary type, both in the envelope and in the local
        // echo.
        val realMime = mime.ifBlank { "application/octet-stream" }
        val plain = baseEnvelope("file", id, ts)
            .put("body", name).put("name", name).put("mime", realMime).put("b64", b64)
            .toString().toByteArray(Charsets.UTF_8)
        fanout(plain)
        // The file name goes into both body and name; handleIncoming falls back to body when name
        // is missing.
        onMessage(ChatIncoming(id, "file", name, realMime, name, bytes, null, true, ts, selfId, selfNick))
    }

    /** 出席广播:body 为自己的昵称,不在本地生成聊天条目。 */
    fun announcePresence() {
        val id = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()
        val plain = baseEnvelope("presence", id, ts)
            .put("body", selfNick)
            .toString().toByteArray(Charsets.UTF_8)
        fanout(plain)
    }

    /**
     * These keys are exactly what handleIncoming reads back; "v" is written but not read there.
     */
    private fun baseEnvelope(type: String, id: String, ts: Long): JSONObject =
        JSONObject().put("v", 1).put("t", type).put("id", id).put("ts", ts).put("from", selfId).put("nick", selfNick)

    fun close() {
        // The keys are copied first so entries can be removed while iterating, and each remote
        // gets a bye.
        links.keys.toList().forEach { links.remove(it)?.close(true) }
        notifyCount()
    }

    fun connectedCount(): Int = links.values.count { it.isOpen() }

    private fun fanout(plain: ByteArray) {
        // The payload is sealed once, so every link sends the same ciphertext.
        val sealed = AesGcm.seal(groupKey, plain)
        links.values.forEach { it.sendSealed(sealed) }
    }

    internal fun notifyCount() = onPeerCount(connectedCount(), links.size)

    internal fun handleIncoming(fromPeer: String, sealed: ByteArray) {
        try {
            val plain = AesGcm.open(groupKey, sealed)
            val o = JSONObject(String(plain, Charsets.UTF_8))
            val id = o.optString("id")
            // Blank ids skip deduplication and get a random id below, so such messages are never
            // treated as repeats.
            if (id.isNotBlank() && !seenIds.add(id)) return
            // Clearing everything at 2001 ids means a message seen before the clear would be
            // accepted again if it came back.
            if (seenIds.size > 2000) seenIds.clear()
            val type = o.optString("t", "text")
            val body = o.optString("body")
            val mime = o.optString("mime")
            val ts = o.optLong("ts", System.currentTimeMillis())
            val fileName = o.optString("name", body)
            // The sender id inside the envelope wins over the transport peer id, which is used
            // only when "from" is absent.
            val logicalFrom = o.optString("from", fromPeer)
            val nick = o.optString("nick")
            val data = if (o.has("b64")) Base64.decode(o.getString("b64"), Base64.DEFAULT) else null
            onMessage(
                ChatIncoming(
                    id = id.ifBlank { UUID.randomUUID().toString() },
                    type = type,
                    body = body,
                    mime = mime,
                    fileName = fileName,
                    fileBytes = if (type == "file") data else null,
                    imageBytes = if (type == "image") data else null,
                    mine = false,
                    ts = ts,
                    fromPeer = logicalFrom,
                    fromNick = nick
                )
            )
        } catch (e: Exception) {
            // Any failure in decryption, JSON parsing or Base64 decoding ends up here and shows as
            // a single "error" entry from the transport peer.
            onMessage(ChatIncoming(UUID.randomUUID().toString(), "error", "无法解密。请确认双方暗号一致。", "", "", null, null, false, System.currentTimeMillis(), fromPeer, ""))
        }
    }

    companion object {
        /**
         * Milliseconds a link waits on STUN only before scheduleTurnFallback's timer tries TURN.
         */
        private const val TURN_FALLBACK_MS = 8000L
        private const val CHUNK_BYTES = 16 * 1024
    }
}
