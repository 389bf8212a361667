/*
 * Runs one chat session on top of a signaling client and a group session. connect derives the room
 * token and group key from the passphrase, fetches ICE servers on the io thread, then opens
 * signaling on the main thread. Signal frames, group callbacks, network events and timer ticks are
 * posted to the main looper, where they update the volatile status fields, the room peer set and
 * the message list, and then notify listeners. disconnect cancels the timers, closes both sessions
 * and resets state, and wantSession makes reconnect, network and timer work that was queued
 * earlier do nothing afterwards.
 */
package com.sylelio.anhao.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import com.sylelio.anhao.crypto.Passphrase
import com.sylelio.anhao.data.Prefs
import com.sylelio.anhao.net.GroupSession
import com.sylelio.anhao.net.IceBundle
import com.sylelio.anhao.net.IceConfig
import com.sylelio.anhao.net.IceEndpoint
import com.sylelio.anhao.net.SignalClient
import com.sylelio.anhao.ui.ChatMessage
import com.sylelio.anhao.ui.ConnPhase
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 聊天会话引擎：集中管理多人房间、全网格 P2P、中转降级与消息历史。
 */
class ChatEngine(private val appContext: Context) {

    private val prefs = Prefs(appContext)
    /**
     * Callbacks post onto this handler, so the unsynchronized roomPeers, peerNicks and messages
     * are changed from the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker for the ICE fetch in connect and the JPEG compression in sendImage, so these
     * run off the main thread in the order they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Copy-on-write, so notifyUi can iterate while a listener adds or removes itself.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile var phase: ConnPhase = ConnPhase.Idle
        private set
    @Volatile var statusDetail: String = ""
        private set
    /** 已建立连接的对端数 */
    @Volatile var peerConnected: Int = 0
        private set
    /** 正在协商的链路数 */
    @Volatile var peerLinking: Int = 0
        private set
    /** 房间内总人数（含自己） */
    @Volatile var roomOnline: Int = 0
        private set
    @Volatile var turnReady: Boolean = false
        private set
    @Volatile var tip: String? = null
        private set
    @Volatile var selfPeerId: String = ""
        private set

    /**
     * Appended only in the group onMessage callback, deduplicated by id. Cleared by connect, and
     * by disconnect unless keepMessages is true.
     */
    val messages = mutableListOf<ChatMessage>()

    private var signal: SignalClient? = null
    private var group: GroupSession? = null
    private var groupKey: ByteArray? = null
    private var room: String? = null
    @Volatile var activePassphrase: String = ""
        private set
    @Volatile var activeNick: String = ""
        private set
    private var iceBundle: IceBundle = IceBundle(emptyList(), false)
    /**
     * Nicknames by peer id, trimmed and capped at 24 characters by rememberNick. A peer's entry is
     * dropped on peer-leave.
     */
    private val peerNicks = LinkedHashMap<String, String>()

    /** 本机已知房间内其它 peerId */
    private val roomPeers = mutableSetOf<String>()

    /**
     * True from connect until disconnect. openSignal, reconnect, network and mesh-watch work check
     * it before acting.
     */
    private val wantSession = AtomicBoolean(false)
    private var signalUrl = Prefs.DEFAULT_SIGNAL
    private var turnUrl = ""
    private var turnUser = ""
    private var turnPass = ""

    /**
     * Drives both the backoff delay and the give-up limit. It is reset to 0 by onOpen, connect and
     * disconnect.
     */
    private var reconnectAttempt = 0
    /**
     * Shared by the reconnect timer and the mesh watch. Its tasks only post to main or call
     * openSignal, which posts in turn.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var reconnectFuture: java.util.concurrent.ScheduledFuture<*>? = null

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners always run on the main thread, and runCatching stops one throwing listener from
     * skipping the rest.
     */
    private fun notifyUi() { main.post { listeners.forEach { runCatching { it() } } } }

    private fun setTip(msg: String?) {
        tip = msg
        notifyUi()
    }

    fun clearTip() {
        tip = null
        notifyUi()
    }

    val isActive: Boolean get() = wantSession.get()

    fun connect(
        passphrase: String,
        displayName: String,
        signalUrl: String,
        turnUrl: String,
        turnUser: String,
        turnPass: String,
    ) {
        // Tears down any earlier session, including its history, before the new room, key and
        // flags are set.
        disconnect(keepMessages = false)

        this.signalUrl = signalUrl
        this.turnUrl = turnUrl
        this.turnUser = turnUser
        this.turnPass = turnPass
        prefs.lastPassphrase = passphrase
        prefs.displayName = displayName
        activePassphrase = passphrase
        // The same trim-and-24-character rule that rememberNick applies to remote nicknames.
        activeNick = displayName.trim().take(24)

        val normalized = Passphrase.normalize(passphrase)
        // The token and the key both come from the normalized passphrase. The token goes to the
        // signal server in openSignal, and the key only to GroupSession.
        room = Passphrase.roomToken(normalized)
        groupKey = Passphrase.groupKey(normalized)

        messages.clear()
        peerNicks.clear()
        roomPeers.clear()
        peerConnected = 0
        peerLinking = 0
        roomOnline = 0
        selfPeerId = ""
        wantSession.set(true)
        reconnectAttempt = 0
        signalOpen.set(false)

        phase = ConnPhase.WaitingPeer
        statusDetail = "正在获取网络配置…"
        notifyUi()

        registerNetworkCallback()
        // Mesh ticks do nothing until a welcome fills roomPeers.
        startMeshWatch()

        // iceBundle and turnReady are written on io here and read later on main by ensureGroup and
        // onOpen.
        io.execute {
            val remote = IceConfig.fetch(signalUrl)
            iceBundle = mergeIce(remote)
            turnReady = iceBundle.hasTurn()
            statusDetail = when {
                turnReady -> "优先打洞，必要时再中继…"
                else -> "仅直连打洞（未配置 TURN）…"
            }
            notifyUi()
            // Signaling is opened only after the manual TURN entry has been merged into iceBundle.
            openSignal()
        }
    }

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun registerNetworkCallback() {
        // Drops any earlier callback first, so at most one is registered by this engine. A
        // registration error is swallowed, which leaves the session without network-change
        // healing.
        unregisterNetworkCallback()
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        val req = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // ConnectivityManager calls back on its own thread, so the work is moved to main.
                main.post { onNetworkAvailable() }
            }

            override fun onLost(network: Network) { /* 热自愈在 onAvailable */ }
        }
        networkCallback = cb
        runCatching { cm.registerNetworkCallback(req, cb) }
    }

    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        // Cleared before unregistering, so a second call returns early.
        networkCallback = null
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        runCatching { cm?.unregisterNetworkCallback(cb) }
    }

    /** 换网或切换 Wi‑Fi 后：补连信令 + 热自愈断链 */
    private fun onNetworkAvailable() {
        if (!wantSession.get()) return
        // An open socket is left alone; only the dead links are healed.
        if (!signalOpen.get()) {
            scheduleSignalReconnect("network")
        }
        group?.healDeadLinks(roomPeers)
    }

    private var meshWatchFuture: java.util.concurrent.ScheduledFuture<*>? = null

    /** 定时对房间成员补连断链 */
    private fun startMeshWatch() {
        meshWatchFuture?.cancel(false)
        // The first tick comes 12 s after start, then 12 s after each run ends. The main-thread
        // check covers a disconnect that happens between the scheduler check and the post.
        meshWatchFuture = scheduler.scheduleWithFixedDelay({
            if (!wantSession.get() || roomPeers.isEmpty()) return@scheduleWithFixedDelay
            main.post {
                if (!wantSession.get()) return@post
                group?.healDeadLinks(roomPeers)
            }
        }, 12, 12, TimeUnit.SECONDS)
    }

    /**
     * Callable from io, the scheduler or main; the socket work itself always runs in a main post.
     */
    private fun openSignal() {
        val r = room ?: return
        if (!wantSession.get()) return
        main.post {
            // disconnect may have run since the check above; a late post opens nothing.
            if (!wantSession.get()) return@post
            // The old client is closed and its open flag cleared before the replacement is built.
            signal?.close()
            signalOpen.set(false)
            val s = SignalClient(
                onFrame = { type, from, to, payload ->
                    main.post { onSignalFrame(type, from, to, payload) }
                },
                onOpen = {
                    main.post {
                        signalOpen.set(true)
                        // A successful open restarts backoff from the first step.
                        reconnectAttempt = 0
                        // The detail is rewritten only before any peer link exists, so a connected
                        // status is not overwritten.
                        if (phase == ConnPhase.WaitingPeer || phase == ConnPhase.Negotiating) {
                            statusDetail = if (turnReady) "已连上信令，优先打洞进房…" else "已连上信令，等待进房…"
                        }
                        if (roomPeers.isNotEmpty()) {
                            group?.healDeadLinks(roomPeers)
                        }
                        notifyUi()
                    }
                },
                onClosed = { reason, intentional ->
                    main.post {
                        signalOpen.set(false)
                        // Only a close that was not intentional, during a wanted session,
                        // schedules another attempt.
                        if (!intentional && wantSession.get()) {
                            scheduleSignalReconnect(reason)
                        }
                    }
                },
            )
            signal = s
            s.connect(signalUrl, r, prefs.peerId)
        }
    }

    private val signalOpen = AtomicBoolean(false)

    private fun scheduleSignalReconnect(reason: String) {
        if (!wantSession.get()) return
        // Cancelling the pending timer collapses several triggers, such as a network change plus a
        // close, into one timer, while each call still raises the attempt count.
        reconnectFuture?.cancel(false)
        reconnectAttempt += 1
        // The limit of 8 applies only while waiting or negotiating. In other phases retries
        // continue indefinitely at the capped delay.
        if (phase == ConnPhase.WaitingPeer || phase == ConnPhase.Negotiating) {
            if (reconnectAttempt > 8) {
                phase = ConnPhase.Failed
                statusDetail = reason.ifBlank { "信令已断开" }
                notifyUi()
                return
            }
            statusDetail = "信令重连中…"
        }
        notifyUi()
        // Linear backoff capped at 5 s: attempt 1 waits 800 ms, attempt 3 waits 2400 ms, attempt 6
        // waits 4800 ms, and attempt 7 would be 5600 ms, so it is capped to 5000 ms.
        val delay = (reconnectAttempt * 800L).coerceAtMost(5000)
        reconnectFuture = scheduler.schedule({
            if (wantSession.get()) openSignal()
        }, delay, TimeUnit.MILLISECONDS)
    }

    private fun mergeIce(remote: IceBundle): IceBundle {
        // A blank turnUrl keeps the fetched bundle unchanged. Otherwise the manual endpoint is
        // appended after the remote servers, and the bundle is marked TURN-enabled whatever the
        // remote reported.
        if (turnUrl.isBlank()) return remote
        val manual = IceEndpoint(listOf(turnUrl), turnUser, turnPass)
        val merged = remote.servers + manual
        return IceBundle(merged, turnEnabled = true)
    }

    private fun ensureGroup(selfId: String) {
        // Idempotent, and it needs groupKey, which disconnect nulls. It is called on welcome or on
        // the first offer, answer, ice or bye frame.
        if (group != null) return
        val key = groupKey ?: return
        selfPeerId = selfId
        group = GroupSession(
            context = appContext,
            groupKey = key,
            iceBundle = iceBundle,
            selfId = selfId,
            selfNick = activeNick,
            signalSend = { type, to, payload ->
                signal?.send(type, to, payload)
            },
            onMessage = { msg ->
                main.post {
                    // Recorded first, so a presence tip and later labels can use the nickname.
                    rememberNick(msg.fromPeer, msg.fromNick)
                    when (msg.type) {
                        "presence" -> {
                            // Presence becomes a tip rather than a history entry, and our own
                            // presence is ignored.
                            if (!msg.mine) setTip("${labelFor(msg.fromPeer, msg.fromNick)} 已连上")
                        }
                        else -> {
                            // Deduplication by id is a linear scan. Stored blank ids are replaced
                            // with UUIDs, so an incoming blank id never matches and each such
                            // message is added.
                            if (messages.none { it.id == msg.id }) {
                                messages.add(
                                    ChatMessage(
                                        id = msg.id.ifBlank { UUID.randomUUID().toString() },
                                        type = msg.type,
                                        body = msg.body,
                                        imageBytes = msg.imageBytes,
                                        fileBytes = msg.fileBytes,
                                        fileName = msg.fileName,
                                        mime = msg.mime,
                                        mine = msg.mine,
                                        ts = msg.ts,
                                        fromPeer = msg.fromPeer,
                                        fromNick = msg.fromNick.ifBlank { peerNicks[msg.fromPeer] ?: "" },
                                    )
                                )
                                notifyUi()
                            }
                        }
                    }
                }
            },
            onPeerCount = { connected, linking ->
                main.post {
                    peerConnected = connected
                    peerLinking = linking
                    // Relay state is kept when links are present, and any other phase becomes
                    // ConnectedDirect.
                    if (connected > 0) {
                        // Relay state is sticky here. Only onPathHint(false) moves the phase from
                        // ConnectedRelay back to ConnectedDirect.
                        if (phase != ConnPhase.ConnectedRelay) phase = ConnPhase.ConnectedDirect
                    } else if (phase == ConnPhase.Negotiating || phase == ConnPhase.ConnectedDirect || phase == ConnPhase.ConnectedRelay) {
                        // Losing every link drops back to InRoom only from a negotiating or
                        // connected phase. WaitingPeer, InRoom and Failed stay as they are.
                        phase = ConnPhase.InRoom
                    }
                    notifyUi()
                }
            },
            onPathHint = { relay ->
                main.post {
                    // Path hints are ignored while no peer is connected.
                    if (relay && peerConnected > 0) phase = ConnPhase.ConnectedRelay
                    else if (!relay && peerConnected > 0) phase = ConnPhase.ConnectedDirect
                    notifyUi()
                }
            },
        )
    }

    private fun rememberNick(peerId: String, nick: String) {
        // Blank ids or nicknames never overwrite a stored nickname.
        if (peerId.isNotBlank() && nick.isNotBlank()) peerNicks[peerId] = nick.trim().take(24)
    }

    private fun labelFor(peerId: String, nickHint: String = ""): String {
        val n = nickHint.ifBlank { peerNicks[peerId].orEmpty() }.trim()
        if (n.isNotBlank()) return n
        // For example, a peer id "a1b2c3d4" without a nickname is labeled "成员 a1b2c3", and an id
        // shorter than 6 characters gets the bare "成员".
        return if (peerId.length >= 6) "成员 ${peerId.take(6)}" else "成员"
    }

    private fun refreshRoomOnline() {
        // Self plus the known others: 3 room peers gives 4. It stays 0 until a self id is known.
        roomOnline = if (selfPeerId.isBlank()) 0 else 1 + roomPeers.size
    }

    private fun onSignalFrame(type: String, from: String, to: String, payload: String) {
        // Runs on main. Frame types not listed here are ignored.
        when (type) {
            "welcome" -> {
                try {
                    val obj = JSONObject(payload)
                    // Falls back to the stored peer id when the server omits self.
                    val self = obj.optString("self").ifBlank { prefs.peerId }
                    if (self.isBlank()) return
                    // hadGroup separates the first welcome from a welcome after a signal
                    // reconnect. On a reconnect the phase is not reset to Negotiating or InRoom.
                    val hadGroup = group != null
                    ensureGroup(self)
                    selfPeerId = self
                    // Replaced wholesale by the server's list, with our own id filtered out.
                    roomPeers.clear()
                    val arr = obj.optJSONArray("peers") ?: JSONArray()
                    for (i in 0 until arr.length()) {
                        val pid = arr.optString(i)
                        if (pid.isNotBlank() && pid != self) roomPeers.add(pid)
                    }
                    refreshRoomOnline()
                    if (roomPeers.isNotEmpty()) {
                        if (!hadGroup) {
                            phase = ConnPhase.Negotiating
                            statusDetail = "正在打洞连接 ${roomPeers.size} 位成员…"
                        }
                        group?.healDeadLinks(roomPeers)
                    } else if (!hadGroup) {
                        statusDetail = "已进房，等待同暗号成员…"
                        phase = ConnPhase.InRoom
                    }
                    // After a reconnect, surviving links keep the connected phase, and relay stays
                    // relay.
                    if (hadGroup && peerConnected > 0) {
                        phase = if (phase == ConnPhase.ConnectedRelay) ConnPhase.ConnectedRelay else ConnPhase.ConnectedDirect
                    } else if (hadGroup && roomPeers.isEmpty()) {
                        phase = ConnPhase.InRoom
                    }
                    notifyUi()
                } catch (_: Exception) {
                    // Any parse error marks the session Failed, but the signal client is left
                    // open.
                    phase = ConnPhase.Failed
                    statusDetail = "进房失败"
                    notifyUi()
                }
            }
            "peer-join" -> {
                // The peer id comes from the payload, falling back to the from field.
                val peerId = payload.ifBlank { from }
                if (peerId.isBlank() || peerId == selfPeerId) return
                // A duplicate join is still forwarded to the group but produces no tip, only a
                // refresh.
                val isNew = roomPeers.add(peerId)
                if (isNew) refreshRoomOnline()
                group?.onRemoteJoin(peerId)
                if (isNew) setTip("${labelFor(peerId)} 加入")
                else notifyUi()
            }
            "peer-leave" -> {
                val peerId = payload.ifBlank { from }
                if (peerId.isBlank() || peerId == selfPeerId) return
                if (roomPeers.remove(peerId)) refreshRoomOnline()
                group?.onRemoteLeave(peerId)
                setTip("${labelFor(peerId)} 离开")
                // Removed only after the leave tip has used the nickname.
                peerNicks.remove(peerId)
            }
            "offer", "answer", "ice", "bye" -> {
                // Before welcome, selfPeerId is blank, so no group exists and the frame is
                // dropped.
                if (group == null && selfPeerId.isNotBlank()) ensureGroup(selfPeerId)
                group?.onSignal(type, from, payload)
                // An incoming offer moves InRoom to Negotiating.
                if (type == "offer" && phase == ConnPhase.InRoom) {
                    phase = ConnPhase.Negotiating
                    notifyUi()
                }
            }
        }
    }

    fun disconnect(keepMessages: Boolean = false) {
        // Cleared first, so posts and timers already queued return early.
        wantSession.set(false)
        reconnectFuture?.cancel(false)
        reconnectFuture = null
        meshWatchFuture?.cancel(false)
        meshWatchFuture = null
        reconnectAttempt = 0
        signalOpen.set(false)
        unregisterNetworkCallback()
        group?.close()
        group = null
        signal?.close()
        signal = null
        selfPeerId = ""
        peerConnected = 0
        peerLinking = 0
        roomOnline = 0
        roomPeers.clear()
        peerNicks.clear()
        // With the key gone, ensureGroup cannot build a group until the next connect.
        groupKey = null
        room = null
        activePassphrase = ""
        if (!keepMessages) messages.clear()
        phase = ConnPhase.Idle
        statusDetail = ""
        notifyUi()
    }

    /** @return 错误提示；否则 null */
    fun sendText(text: String): String? {
        // Blank text is ignored without an error string.
        if (text.isBlank()) return null
        // Returns the error to the caller instead of setting a tip, unlike sendImage and sendFile.
        if (peerConnected == 0) {
            return "还没有成员连上，稍后再发"
        }
        group?.sendText("text", text)
        return null
    }

    fun sendImage(bytes: ByteArray) {
        if (peerConnected == 0) {
            setTip("还没有成员连上，稍后再发")
            return
        }
        io.execute {
            // Compression runs on io, and the send is posted back to main.
            val jpeg = compressJpeg(bytes)
            main.post {
                if (jpeg == null) {
                    setTip("图片过大或无法压缩")
                } else {
                    group?.sendImage(jpeg)
                }
            }
        }
    }

    fun sendFile(name: String, mime: String, bytes: ByteArray) {
        if (peerConnected == 0) {
            setTip("还没有成员连上，稍后再发")
            return
        }
        // The limit is 2,000,000 bytes, checked only after at least one peer is connected.
        if (bytes.size > 2_000_000) {
            setTip("文件请小于 2MB")
            return
        }
        group?.sendFile(name, mime, bytes)
    }

    /**
     * Scales the longest edge down to at most 1280 px, then tries JPEG quality 85, 75, 65, 55 and
     * 45 until the output is at most 500,000 bytes. It returns null if the image cannot be decoded
     * or is still too large at 45.
     */
    private fun compressJpeg(src: ByteArray): ByteArray? {
        val bmp = BitmapFactory.decodeByteArray(src, 0, src.size) ?: return null
        val maxEdge = 1280
        // For example, 4000×3000 gives a scale of 0.32 and an output of 1280×960, while 800×600
        // gives a scale of 1 and stays unscaled.
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(bmp.width, bmp.height))
        val w = (bmp.width * scale).toInt().coerceAtLeast(1)
        val h = (bmp.height * scale).toInt().coerceAtLeast(1)
        // A new bitmap is made only when shrinking; otherwise scaled is the same object, which the
        // check before recycling relies on.
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bmp, w, h, true) else bmp
        var quality = 85
        var out: ByteArray
        do {
            val bos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
            out = bos.toByteArray()
            quality -= 10
        } while (out.size > 500_000 && quality >= 40)
        if (scaled != bmp) scaled.recycle()
        bmp.recycle()
        return if (out.size <= 500_000) out else null
    }
}
