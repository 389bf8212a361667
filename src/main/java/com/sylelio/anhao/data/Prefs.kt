/*
 * Keeps the app's local settings in a private SharedPreferences file named "anhao": the signalling
 * address, an optional TURN server with user and password, the last passphrase, a display name and
 * a lasting peer id. Every setter writes asynchronously with apply. All setters except the
 * passphrase and peer id trim their input, and the display name is also cut to 24 characters.
 * Missing values read back as an empty string, with two exceptions: the signalling address falls
 * back to DEFAULT_SIGNAL, and the peer id is created on first read.
 */
package com.sylelio.anhao.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences("anhao", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value reads as DEFAULT_SIGNAL, so saving an empty or all-space
     * string brings the default back.
     */
    var signalUrl: String
        get() = sp.getString("signal_url", null)?.takeIf { it.isNotBlank() } ?: DEFAULT_SIGNAL
        set(v) = sp.edit().putString("signal_url", v.trim()).apply()

    /** TURN 中继地址（可选，如 turn:turn.example.com:3478）。 */
    var turnUrl: String
        get() = sp.getString("turn_url", "") ?: ""
        set(v) = sp.edit().putString("turn_url", v.trim()).apply()

    var turnUser: String
        get() = sp.getString("turn_user", "") ?: ""
        set(v) = sp.edit().putString("turn_user", v.trim()).apply()

    var turnPass: String
        get() = sp.getString("turn_pass", "") ?: ""
        set(v) = sp.edit().putString("turn_pass", v.trim()).apply()

    /** 上次使用的口令（仅本机保存）。 */
    var lastPassphrase: String
        get() = sp.getString("last_pass", "") ?: ""
        set(v) = sp.edit().putString("last_pass", v).apply()

    companion object {
        /** 默认信令地址 */
        const val DEFAULT_SIGNAL = "https://signal.example/"
    }

    /** 本机显示昵称（最多 24 字符）。 */
    var displayName: String
        get() = sp.getString("display_name", "") ?: ""
        set(v) = sp.edit().putString("display_name", v.trim().take(24)).apply()

    /** 持久随机身份。 */
    var peerId: String
        get() {
            // The id is created lazily and saved once, and later reads return the stored value;
            // storing a blank id makes the next read generate a fresh one.
            var v = sp.getString("peer_id", null)
            if (v.isNullOrBlank()) {
                // The id is "p" plus the first 16 hex digits of a random UUID with dashes removed,
                // so it is 17 characters long.
                v = "p" + UUID.randomUUID().toString().replace("-", "").take(16)
                sp.edit().putString("peer_id", v).apply()
            }
            return v
        }
        set(v) = sp.edit().putString("peer_id", v).apply()
}
