/*
 * Fetches ICE server settings from the HTTP side of a signalling server, falling back to one
 * public STUN server with TURN off. fetch maps the WebSocket URL with signalToHttpBase, makes a
 * blocking GET to /v1/ice with four-second timeouts, and turns each iceServers entry into an
 * IceEndpoint. An unrecognised URL, a network or JSON error, or no usable entries all return the
 * fallback.
 */
package com.sylelio.anhao.net

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object IceConfig {
    fun fetch(signalWsUrl: String): IceBundle {
        val fallback = IceBundle(
            servers = listOf(IceEndpoint(urls = listOf("stun:stun.l.google.com:19302"))),
            turnEnabled = false,
        )
        // A null base means an unrecognised scheme, so no request is attempted.
        val base = signalToHttpBase(signalWsUrl) ?: return fallback
        val url = "$base/v1/ice"
        val body = try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 4000
                requestMethod = "GET"
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return fallback
        }
        return try {
            val jo = JSONObject(body)
            val arr = jo.optJSONArray("iceServers") ?: return fallback
            val list = mutableListOf<IceEndpoint>()
            for (i in 0 until arr.length()) {
                // A non-object entry throws here, which sends the whole parse to the fallback
                // instead of skipping that entry.
                val o = arr.getJSONObject(i)
                // "urls" may be either an array or a single string
                val urlsJson = o.optJSONArray("urls")
                val urls = mutableListOf<String>()
                if (urlsJson != null) {
                    for (j in 0 until urlsJson.length()) urls.add(urlsJson.getString(j))
                } else {
                    val one = o.optString("urls")
                    if (one.isNotBlank()) urls.add(one)
                }
                // Entries with no URL are dropped; a missing username or credential becomes an
                // empty string.
                if (urls.isEmpty()) continue
                list.add(
                    IceEndpoint(
                        urls = urls,
                        username = o.optString("username"),
                        credential = o.optString("credential"),
                    )
                )
            }
            if (list.isEmpty()) return fallback
            IceBundle(list, jo.optBoolean("turn_enabled", false))
        } catch (_: Exception) {
            fallback
        }
    }

    /** Maps a signalling WebSocket URL to the HTTP(S) base of the same server, or null if unrecognised. */
    fun signalToHttpBase(signalWsUrl: String): String? {
        val s = signalWsUrl.trim().substringBefore("?").removeSuffix("/").removeSuffix("/v1/signal")
        return when {
            s.startsWith("wss://") -> "https://" + s.removePrefix("wss://")
            s.startsWith("ws://") -> "http://" + s.removePrefix("ws://")
            s.startsWith("http://") || s.startsWith("https://") -> s
            else -> null
        }
    }
}
