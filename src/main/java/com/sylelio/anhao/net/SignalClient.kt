package com.sylelio.anhao.net

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class SignalClient(
    private val onFrame: (t: String, from: String, toField: String, payload: String) -> Unit,
    private val onOpen: () -> Unit,
    private val onClosed: (reason: String, intentional: Boolean) -> Unit,
) {
    // Read timeout 0 keeps the long-lived WebSocket open; pings detect dead connections.
    private val client = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    /**
     * Records whether the current socket's close was requested locally, so onClosed can tell a
     * requested shutdown from a dropped connection.
     */
    private var intentional = AtomicBoolean(false)

    fun connect(baseUrl: String, room: String, peerId: String) {
        // Closing first means at most one socket is open. The old socket's close arrives later, so
        // each socket reads its own flag and the old one still reports its close as requested.
        close()
        val requested = AtomicBoolean(false)
        intentional = requested
        val url = buildUrl(baseUrl, room, peerId)
        val req = Request.Builder().url(url).build()
        ws = client.newWebSocket(
            req,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    this@SignalClient.onOpen()
                }

                // Unparseable frames are dropped silently; missing fields arrive as empty strings.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val o = JSONObject(text)
                        onFrame(
                            o.optString("t"),
                            o.optString("from"),
                            o.optString("to"),
                            o.optString("payload"),
                        )
                    } catch (_: Exception) {
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Failure and normal close both report through onClosed, so callers handle
                    // reconnection in one place.
                    onClosed(t.message ?: "signal failure", requested.get())
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    onClosed(reason.ifBlank { "closed" }, requested.get())
                }
            },
        )
    }

    fun send(t: String, to: String, payload: String) {
        val o = JSONObject().put("t", t).put("to", to).put("payload", payload)
        // Sends nothing if not connected; the message is not queued.
        ws?.send(o.toString())
    }

    fun close() {
        intentional.set(true)
        // Code 1000 is the WebSocket normal-closure status.
        ws?.close(1000, "bye")
        ws = null
    }

    // Converts an HTTP(S) base to ws(s) and appends the signal path and query parameters.
    private fun buildUrl(base: String, room: String, peerId: String): String {
        var b = base.trim().trimEnd('/')
        if (b.startsWith("https://")) b = "wss://" + b.removePrefix("https://")
        else if (b.startsWith("http://")) b = "ws://" + b.removePrefix("http://")
        // Room and peer id are inserted without URL encoding, so they must already be query-safe.
        val peerQ = if (peerId.isNotBlank()) "&peer=$peerId" else ""
        return when {
            b.contains("?") -> "$b&room=$room$peerQ"
            b.endsWith("/v1/signal") -> "$b?room=$room$peerQ"
            else -> "$b/v1/signal?room=$room$peerQ"
        }
    }
}
