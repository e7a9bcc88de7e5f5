/*
 * Keeps the session, the phone number awaiting OTP, profile settings, discovery high-water marks,
 * vault values and swipe history in one private SharedPreferences file. Each property reads
 * straight from the file, and each setter opens its own edit and saves it asynchronously with
 * apply. The OTP flow stores pendingPhone and pendingAt together, and pendingValid reads both of
 * them.
 */
package com.ixletix.app

import android.content.Context
import android.content.SharedPreferences

/** Session and preference values kept in SharedPreferences. */
class Store(ctx: Context) {
    private val p: SharedPreferences =
        ctx.getSharedPreferences("2u", Context.MODE_PRIVATE)

    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }
    var myHash: String?
        get() = p.getString("hash", null)
        set(v) { p.edit().putString("hash", v).apply() }
    var myPhone: String?
        get() = p.getString("phone", null)
        set(v) { p.edit().putString("phone", v).apply() }

    // -- PENDING number awaiting OTP verification; valid for 10 minutes after pendingAt.
    var pendingPhone: String?
        get() = p.getString("pendingPhone", null)
        set(v) { p.edit().putString("pendingPhone", v).apply() }
    var pendingAt: Long
        get() = p.getLong("pendingAt", 0)
        set(v) { p.edit().putLong("pendingAt", v).apply() }
    /**
     * True only while a pending number exists and under 600,000 ms have passed since pendingAt; if
     * pendingAt is left at 0, the elapsed time is far past the window.
     */
    val pendingValid: Boolean
        get() = pendingPhone != null && System.currentTimeMillis() - pendingAt < 10 * 60_000L
    fun clearPending() { p.edit().remove("pendingPhone").remove("pendingAt").apply() }
    var profileDone: Boolean
        get() = p.getBoolean("profileDone", false)
        set(v) { p.edit().putBoolean("profileDone", v).apply() }
    var gender: String
        get() = p.getString("gender", "") ?: ""
        set(v) { p.edit().putString("gender", v).apply() }
    /**
     * Defaults to "a", which Ranker treats as showing every gender.
     */
    var pref: String
        get() = p.getString("pref", "a") ?: "a"
        set(v) { p.edit().putString("pref", v).apply() }
    /**
     * Reads 0 when no age was ever saved.
     */
    var age: Int
        get() = p.getInt("age", 0)
        set(v) { p.edit().putInt("age", v).apply() }
    // high-water marks for match/like discovery
    var lastMatchSeen: Long
        get() = p.getLong("lastMatchSeen", 0)
        set(v) { p.edit().putLong("lastMatchSeen", v).apply() }
    var lastLikeSeen: Long
        get() = p.getLong("lastLikeSeen", 0)
        set(v) { p.edit().putLong("lastLikeSeen", v).apply() }
    // stored vault code and its signature
    var vaultCode: String?
        get() = p.getString("vaultCode", null)
        set(v) { p.edit().putString("vaultCode", v).apply() }
    var vaultSignature: String?
        get() = p.getString("vaultSignature", null)
        set(v) { p.edit().putString("vaultSignature", v).apply() }
    // swiped state; a hash is in at most one of liked/passed
    var liked: Set<String>
        get() = p.getStringSet("liked", emptySet()) ?: emptySet()
        set(v) { p.edit().putStringSet("liked", v).apply() }
    var passed: Set<String>
        get() = p.getStringSet("passed", emptySet()) ?: emptySet()
        set(v) { p.edit().putStringSet("passed", v).apply() }
    fun recordSwipe(hash: String, like: Boolean) {
        // Adding to one set and removing from the other keeps the hash out of both at once. A
        // later opposite swipe moves it across.
        if (like) { liked = liked + hash; passed = passed - hash }
        else { passed = passed + hash; liked = liked - hash }
    }
    /**
     * Both the token and the hash must be stored.
     */
    val loggedIn get() = token != null && myHash != null

    /**
     * Removes every key, so swipe sets, vault values and high-water marks are lost as well.
     */
    fun signOut() { p.edit().clear().apply() }
}
