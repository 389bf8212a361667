/*
 * Runs a real SignalServer with TURN settings and talks to it through SignalClient. Each Phone
 * joins a room under an id, queues every received frame and records each close with its
 * intentional flag. The tests check that the server welcomes joiners, tells members of joins and
 * leaves, and relays frames only within a room. They also check that reconnecting reports the old
 * socket's close as intentional and that the ICE config lists STUN and TURN.
 */
package com.sylelio.anhao

import com.sylelio.anhao.net.IceConfig
import com.sylelio.anhao.net.IceEndpoint
import com.sylelio.anhao.net.SignalClient
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import signal.SignalServer

class SignalServerTest {
    private val server = SignalServer(turnUrl = "turn:127.0.0.1:3478", turnUser = "u", turnPass = "p").apply { start() }
    private val url = "http://127.0.0.1:${server.port}"

    private inner class Phone(room: String, id: String) {
        /**
         * Each frame is queued as [type, from, to, payload].
         */
        val frames = LinkedBlockingQueue<List<String>>()
        val closes = LinkedBlockingQueue<Boolean>()
        val client = SignalClient({ t, from, to, payload -> frames.put(listOf(t, from, to, payload)) }, {}, { _, intentional -> closes.put(intentional) })
            .apply { connect(url, room, id) }

        /**
         * It waits up to 5 s and fails the test if no frame comes.
         */
        fun next() = frames.poll(5, TimeUnit.SECONDS) ?: error("no frame")
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun roomsRelayFramesAndTellJoinsAndLeaves() {
        val a = Phone("r1", "pa")
        // The first frame is a welcome carrying the phone's own id and the peers already present,
        // none here.
        assertEquals("""{"self":"pa","peers":[]}""", a.next()[3])
        val b = Phone("r1", "pb")
        val welcome = b.next()
        assertEquals("welcome", welcome[0])
        assertEquals("pa", JSONObject(welcome[3]).getJSONArray("peers").getString(0))
        // The existing member gets peer-join from the joiner, addressed to itself, with the
        // joiner's id as payload.
        assertEquals(listOf("peer-join", "pb", "pa", "pb"), a.next())
        val c = Phone("r2", "pc")
        assertEquals("welcome", c.next()[0])
        // This offer targets a peer in another room and must be dropped, as the silence on c's
        // queue below confirms.
        a.client.send("offer", "pc", "not for another room")
        a.client.send("offer", "pb", "sdp")
        assertEquals(listOf("offer", "pa", "pb", "sdp"), b.next())
        b.client.close()
        // Closing b tells a with a peer-leave shaped like the join.
        assertEquals(listOf("peer-leave", "pb", "pa", "pb"), a.next())
        // After 300 ms with nothing, c is taken to have received no frame from room r1.
        assertNull(c.frames.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun reconnectingReportsTheOldSocketsCloseAsRequested() {
        val a = Phone("r1", "pa")
        assertEquals("welcome", a.next()[0])
        // Connecting again replaces the socket, and the old socket's close arrives flagged
        // intentional.
        a.client.connect(url, "r1", "pa")
        assertEquals(true, a.closes.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun iceConfigFetchGivesTheConfiguredServers() {
        // With the TURN settings given to the server, the fetch yields a STUN entry and a TURN
        // entry with credentials, and TURN is reported enabled.
        val ice = IceConfig.fetch("ws://127.0.0.1:${server.port}/v1/signal")
        assertEquals(
            listOf(IceEndpoint(listOf("stun:127.0.0.1:3478")), IceEndpoint(listOf("turn:127.0.0.1:3478"), "u", "p")),
            ice.servers,
        )
        assertTrue(ice.turnEnabled)
    }
}
