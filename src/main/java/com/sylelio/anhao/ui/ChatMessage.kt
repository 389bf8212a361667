/*
 * Immutable chat message record. Image and file payloads are optional byte arrays, and ts defaults
 * to the creation time in epoch milliseconds.
 */
package com.sylelio.anhao.ui

data class ChatMessage(
    val id: String,
    val type: String,
    val body: String,
    val imageBytes: ByteArray? = null,
    val fileBytes: ByteArray? = null,
    val fileName: String = "",
    val mime: String = "",
    val mine: Boolean,
    val ts: Long = System.currentTimeMillis(),
    val fromPeer: String = "",
    val fromNick: String = "",
)
