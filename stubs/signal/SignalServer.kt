// Stand-in for the app's signal server, which is not part of this code: a small real one on
// 127.0.0.1 (WebSocket relay by room at /v1/signal, ICE settings at GET /v1/ice), served by okhttp's
// MockWebServer. Start: see the README.
package signal

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/** ICE servers handed out point at this machine; a TURN entry only when [turnUrl] is set. */
class SignalServer(
    private val stunUrl: String = "stun:127.0.0.1:3478",
    private val turnUrl: String = "",
    private val turnUser: String = "",
    private val turnPass: String = "",
) {
    private val server = MockWebServer()
    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, WebSocket>>()
    val port: Int get() = server.port

    fun start(port: Int = 0) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
                val room = url.queryParameter("room")
                val peer = url.queryParameter("peer")
                return when {
                    url.encodedPath == "/v1/ice" -> MockResponse().setHeader("Content-Type", "application/json").setBody(ice())
                    url.encodedPath != "/v1/signal" -> MockResponse().setResponseCode(404)
                    room.isNullOrBlank() || peer.isNullOrBlank() -> MockResponse().setResponseCode(400)
                    else -> MockResponse().withWebSocketUpgrade(Member(room, peer))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    private fun ice(): String {
        val servers = JSONArray().put(JSONObject().put("urls", JSONArray().put(stunUrl)))
        if (turnUrl.isNotBlank()) {
            servers.put(JSONObject().put("urls", JSONArray().put(turnUrl)).put("username", turnUser).put("credential", turnPass))
        }
        return JSONObject().put("iceServers", servers).put("turn_enabled", turnUrl.isNotBlank()).toString()
    }

    private fun frame(t: String, from: String, to: String, payload: String) =
        JSONObject().put("t", t).put("from", from).put("to", to).put("payload", payload).toString()

    private inner class Member(private val room: String, private val peer: String) : WebSocketListener() {
        private val members get() = rooms.getOrPut(room) { ConcurrentHashMap() }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A peer id that joins again replaces its older socket.
            members.put(peer, webSocket)?.close(1000, "replaced")
            val others = members.keys.filter { it != peer }
            val welcome = JSONObject().put("self", peer).put("peers", JSONArray(others)).toString()
            webSocket.send(frame("welcome", "", peer, welcome))
            others.forEach { members[it]?.send(frame("peer-join", peer, it, peer)) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (members[peer] !== webSocket) return
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return
            val to = o.optString("to")
            // Frames to a peer that is not in the room are dropped.
            members[to]?.send(frame(o.optString("t"), peer, to, o.optString("payload")))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) {
            if (!members.remove(peer, webSocket)) return
            members.keys.forEach { members[it]?.send(frame("peer-leave", peer, it, peer)) }
        }
    }
}

/** Arguments: the port. TURN from SIGNAL_TURN_URL, SIGNAL_TURN_USER, SIGNAL_TURN_PASS; STUN from SIGNAL_STUN. */
fun main(args: Array<String>) {
    val env = System.getenv()
    val server = SignalServer(
        stunUrl = env["SIGNAL_STUN"] ?: "stun:127.0.0.1:3478",
        turnUrl = env["SIGNAL_TURN_URL"].orEmpty(),
        turnUser = env["SIGNAL_TURN_USER"].orEmpty(),
        turnPass = env["SIGNAL_TURN_PASS"].orEmpty(),
    )
    server.start(args.firstOrNull()?.toInt() ?: 8765)
    println("signal server: http://127.0.0.1:${server.port}")
}
