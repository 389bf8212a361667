/*
 * Holds a snapshot of ICE endpoints and a TURN flag, and can derive a STUN-only copy or report
 * whether TURN is in play.
 */
package com.sylelio.anhao.net

/** 与 WebRTC 解耦的 ICE 配置快照 */
data class IceBundle(val servers: List<IceEndpoint>, val turnEnabled: Boolean) {
    /** 仅 STUN 的配置。 */
    fun stunOnly(): IceBundle {
        // Endpoints whose URLs are all turn: or turns: are dropped, and mixed endpoints keep only
        // their non-TURN URLs.
        val stun = servers.mapNotNull { e ->
            val urls = e.urls.filter { u ->
                val l = u.lowercase()
                !l.startsWith("turn:") && !l.startsWith("turns:")
            }
            if (urls.isEmpty()) null else e.copy(urls = urls)
        }
        // If nothing is left, a public Google STUN server is used, so the result is never empty.
        val out = if (stun.isNotEmpty()) stun
        else listOf(IceEndpoint(listOf("stun:stun.l.google.com:19302")))
        return IceBundle(out, turnEnabled = false)
    }

    fun hasTurn(): Boolean = turnEnabled || servers.any { e ->
        e.urls.any { u -> u.lowercase().let { it.startsWith("turn:") || it.startsWith("turns:") } }
    }
}
