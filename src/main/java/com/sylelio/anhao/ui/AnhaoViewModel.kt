/*
 * Holds the Compose-observable state for joining a room by passphrase and chatting, and forwards
 * user actions to the ChatEngine owned by SessionKeepAliveService. The view model binds to that
 * service when it is created. On connection it registers a listener, so each engine change is
 * copied into local state by pullFromEngine, which also picks the screen from the engine phase.
 * Actions that need the engine before the binding completes wait in pendingAfterBind and run from
 * onServiceConnected. onCleared removes the listener and releases the binding.
 */
package com.sylelio.anhao.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.sylelio.anhao.SessionKeepAliveService
import com.sylelio.anhao.data.Prefs
import com.sylelio.anhao.session.ChatEngine

class AnhaoViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    var screen by mutableStateOf<Screen>(Screen.Connect)
        private set

    /**
     * Starts from the stored passphrase, and pullFromEngine overwrites it with the engine's active
     * passphrase whenever that is not blank.
     */
    var passphrase by mutableStateOf(prefs.lastPassphrase)
    var displayName by mutableStateOf(prefs.displayName)
    var revealPass by mutableStateOf(false)

    var phase by mutableStateOf(ConnPhase.Idle)
        private set
    var statusDetail by mutableStateOf("")
        private set
    var tip by mutableStateOf<String?>(null)
    var draft by mutableStateOf("")
    var showEmoji by mutableStateOf(false)

    /**
     * Falls back to Prefs.DEFAULT_SIGNAL when the stored value is blank, so connect's blank check
     * fails only if the user clears the field.
     */
    var signalUrl by mutableStateOf(
        prefs.signalUrl.ifBlank { Prefs.DEFAULT_SIGNAL },
    )
    var turnUrl by mutableStateOf(prefs.turnUrl)
    var turnUser by mutableStateOf(prefs.turnUser)
    var turnPass by mutableStateOf(prefs.turnPass)
    var connectError by mutableStateOf<String?>(null)
    var showLeaveConfirm by mutableStateOf(false)

    var turnReady by mutableStateOf(false)
        private set
    /**
     * Only pullFromEngine updates this, except that cancelConnect resets it to zero directly.
     */
    var peerConnected by mutableStateOf(0)
        private set
    var peerLinking by mutableStateOf(0)
        private set
    var roomOnline by mutableStateOf(0)
        private set
    var selfPeerId by mutableStateOf("")
        private set

    val messages = mutableStateListOf<ChatMessage>()

    private var service: SessionKeepAliveService? = null
    private var engine: ChatEngine? = null
    private var bound = false
    /** Set once bindService is issued: the binding must be released even if it never connected. */
    private var bindRequested = false
    /**
     * Holds at most one callback, so a later ensureSessionService call with a callback replaces
     * one that has not yet run.
     */
    private var pendingAfterBind: (() -> Unit)? = null

    /**
     * Kept in a val so the instance passed to removeListener is the same one that was added.
     */
    private val onEngineChanged: () -> Unit = { pullFromEngine() }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            // The cast requires the binder to be the service's LocalBinder, which means the
            // service runs in this process.
            val svc = (binder as SessionKeepAliveService.LocalBinder).service
            service = svc
            engine = svc.engine
            svc.engine.addListener(onEngineChanged)
            bound = true
            pullFromEngine()
            // Restores the screen for a session that was already running. For example, WaitingPeer
            // with peerConnected 0 gives Status, WaitingPeer with peerConnected 2 gives Chat, and
            // InRoom always gives Chat.
            if (svc.engine.isActive) {
                when (svc.engine.phase) {
                    ConnPhase.InRoom,
                    ConnPhase.ConnectedDirect,
                    ConnPhase.ConnectedRelay,
                    ConnPhase.Negotiating,
                    ConnPhase.WaitingPeer ->
                        screen = if (svc.engine.peerConnected > 0 ||
                            svc.engine.phase == ConnPhase.InRoom ||
                            svc.engine.phase == ConnPhase.ConnectedDirect ||
                            svc.engine.phase == ConnPhase.ConnectedRelay
                        ) {
                            Screen.Chat
                        } else {
                            Screen.Status
                        }
                    else -> {}
                }
            }
            // The callback is cleared before it runs, so it runs once, and any new pending action
            // it registers is not wiped afterwards.
            val pending = pendingAfterBind
            pendingAfterBind = null
            pending?.invoke()
        }

        // bindRequested stays true here, so onCleared still unbinds.
        override fun onServiceDisconnected(name: ComponentName?) {
            engine?.removeListener(onEngineChanged)
            engine = null
            service = null
            bound = false
        }
    }

    init {
        // Binds without starting the service in the foreground, so a session that is already
        // running is picked up at launch. connect starts it later.
        ensureSessionService(startForeground = false)
    }

    fun openSettings() {
        screen = Screen.Settings
    }

    fun backFromSettings() {
        // Goes back to Chat while the engine is active, otherwise to Connect, never to Status.
        screen = if (engine?.isActive == true) Screen.Chat else Screen.Connect
    }

    fun saveSettings() {
        prefs.signalUrl = signalUrl
        prefs.turnUrl = turnUrl
        prefs.turnUser = turnUser
        prefs.turnPass = turnPass
        tip = "已保存"
        screen = if (engine?.isActive == true) Screen.Chat else Screen.Connect
    }

    fun showTip(msg: String) {
        tip = msg
    }

    fun clearTip() {
        tip = null
        engine?.clearTip()
    }

    fun requestLeaveChat() {
        showLeaveConfirm = true
    }

    fun dismissLeaveConfirm() {
        showLeaveConfirm = false
    }

    fun confirmLeaveChat() {
        showLeaveConfirm = false
        cancelConnect()
    }

    /**
     * The signal URL is checked before the passphrase, and only the first error is shown. The
     * settings are saved before the engine is reached, so they persist even if the connect attempt
     * fails.
     */
    fun connect() {
        connectError = null
        if (signalUrl.isBlank()) {
            connectError = "请先在设置中填写信令地址"
            return
        }
        if (passphrase.isBlank()) {
            connectError = "请输入暗号"
            return
        }
        prefs.signalUrl = signalUrl
        prefs.turnUrl = turnUrl
        prefs.turnUser = turnUser
        prefs.turnPass = turnPass

        screen = Screen.Status
        statusDetail = "正在启动会话服务…"

        // The block runs at once if the service is already bound, otherwise after
        // onServiceConnected.
        ensureSessionService(startForeground = true) {
            val e = engine
            // If the binding dropped before this block runs, the user is returned to Connect with
            // an error.
            if (e == null) {
                connectError = "会话服务未就绪，请重试"
                screen = Screen.Connect
                return@ensureSessionService
            }
            e.connect(
                passphrase = passphrase,
                displayName = displayName,
                signalUrl = signalUrl,
                turnUrl = turnUrl,
                turnUser = turnUser,
                turnPass = turnPass,
            )
            service?.refreshNotification()
            pullFromEngine()
        }
    }

    /**
     * Disconnects, stops the service and clears local state itself, without waiting for an engine
     * callback.
     */
    fun cancelConnect() {
        engine?.disconnect()
        SessionKeepAliveService.stop(getApplication<Application>())
        phase = ConnPhase.Idle
        peerConnected = 0
        roomOnline = 0
        messages.clear()
        screen = Screen.Connect
    }

    fun sendDraft() {
        val text = draft.trim()
        // A draft that is only whitespace is ignored and left as it is.
        if (text.isEmpty()) return
        // Without an engine nothing can be sent, so the draft is kept and the error shown.
        val err = if (engine == null) "会话服务未就绪，请重试" else engine?.sendText(text)
        // sendText returns an error text or null. The draft is cleared only on success.
        if (err != null) {
            tip = err
        } else {
            draft = ""
            showEmoji = false
            pullFromEngine()
        }
    }

    fun insertEmoji(emoji: String) {
        draft += emoji
    }

    fun sendImageBytes(bytes: ByteArray) {
        // Does nothing when no engine is bound.
        engine?.sendImage(bytes)
    }

    fun sendFileBytes(name: String, mime: String, bytes: ByteArray) {
        engine?.sendFile(name, mime, bytes)
    }

    /**
     * SessionKeepAliveService.start is called even when the service is already bound. A bound
     * engine runs then synchronously; otherwise then is stored and bindService is issued, unless a
     * binding already exists.
     */
    private fun ensureSessionService(startForeground: Boolean = true, then: (() -> Unit)? = null) {
        val ctx = getApplication<Application>()
        if (startForeground) SessionKeepAliveService.start(ctx)
        if (bound && engine != null) {
            then?.invoke()
            return
        }
        if (then != null) pendingAfterBind = then
        if (!bound) {
            bindRequested = true
            ctx.bindService(
                Intent(ctx, SessionKeepAliveService::class.java),
                connection,
                Context.BIND_AUTO_CREATE,
            )
        }
    }

    private fun pullFromEngine() {
        val e = engine ?: return
        phase = e.phase
        statusDetail = e.statusDetail
        tip = e.tip
        turnReady = e.turnReady
        peerConnected = e.peerConnected
        peerLinking = e.peerLinking
        roomOnline = e.roomOnline
        selfPeerId = e.selfPeerId
        // Only a non-blank value is copied, so an idle engine does not erase what the user typed.
        if (e.activePassphrase.isNotBlank()) passphrase = e.activePassphrase

        // Replace the list only when its size or last message differs from the engine's
        val snap = e.messages.toList()
        // For example, 5 local messages against 6 in the engine rebuilds the list, while 5 against
        // 5 with the same last id leaves it untouched.
        if (messages.size != snap.size || messages.lastOrNull()?.id != snap.lastOrNull()?.id) {
            messages.clear()
            messages.addAll(snap)
        }

        // The Settings screen is never replaced. On Failed, a user already back on Connect stays
        // there. Idle leaves the screen unchanged.
        when (e.phase) {
            ConnPhase.WaitingPeer, ConnPhase.Negotiating -> {
                if (screen != Screen.Settings) screen = Screen.Status
            }
            ConnPhase.InRoom, ConnPhase.ConnectedDirect, ConnPhase.ConnectedRelay -> {
                if (screen != Screen.Settings) screen = Screen.Chat
            }
            ConnPhase.Failed -> {
                if (screen != Screen.Settings && screen != Screen.Connect) {
                    screen = Screen.Status
                }
            }
            ConnPhase.Idle -> {}
        }
        // The notification is refreshed on every pull, not only on phase changes.
        service?.refreshNotification()
    }

    override fun onCleared() {
        engine?.removeListener(onEngineChanged)
        if (bindRequested) {
            // runCatching absorbs the exception unbindService throws when the connection is not
            // registered.
            runCatching { getApplication<Application>().unbindService(connection) }
            bound = false
        }
        super.onCleared()
    }
}
