package com.ixletix.app

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking client for the 2U backend; callers run it on Dispatchers.IO. A non-2xx answer throws
 * ApiException, a network failure passes up as IOException.
 */
class Api(private val store: Store) {

    fun sendOtp(phone: String) {
        call("POST", "/auth/send", JSONObject().put("phone", phone))
    }

    /** Returns (token, hash). */
    fun verifyOtp(phone: String, code: String): Pair<String, String> =
        call("POST", "/auth/verify", JSONObject().put("phone", phone).put("code", code))
            .let { it.str("token") to it.str("hash") }

    fun saveProfile(name: String, bio: String, gender: String, pref: String, age: Int) {
        val body = JSONObject().put("name", name).put("bio", bio).put("gender", gender).put("pref", pref).put("age", age)
        call("PUT", "/me/profile", body)
    }

    /** Returns the media path, e.g. "/media/<id>.jpg". */
    fun uploadPhoto(jpeg: ByteArray): String = call("POST", "/me/photo", raw = jpeg, type = "image/jpeg").str("path")

    fun profiles(hashes: Collection<String>): Map<String, Profile> {
        val arr = call("POST", "/profiles", JSONObject().put("hashes", JSONArray(hashes))).optJSONArray("profiles")
            ?: return emptyMap()
        return (0 until arr.length()).map { profile(arr.getJSONObject(it)) }.associateBy { it.hash }
    }

    /** Only hashes whose user has a photo come back. */
    fun dps(hashes: Collection<String>): Map<String, String> {
        val o = call("POST", "/dps", JSONObject().put("hashes", JSONArray(hashes))).optJSONObject("dps")
            ?: return emptyMap()
        return o.keys().asSequence().mapNotNull { k -> o.strOrNull(k)?.let { k to it } }.toMap()
    }

    /** Returns (matched, entitlement after the swipe). */
    fun swipe(hash: String, liked: Boolean, action: String, dwellMs: Long): Pair<Boolean, Entitlement> {
        val body = JSONObject().put("hash", hash).put("liked", liked).put("action", action).put("dwellMs", dwellMs)
        val o = call("POST", "/swipe", body)
        return o.optBoolean("matched") to ent(o.optJSONObject("ent"))
    }

    fun undo(hash: String): Entitlement =
        ent(call("POST", "/undo", JSONObject().put("hash", hash)).optJSONObject("ent"))

    fun unmatch(hash: String) {
        call("POST", "/unmatch", JSONObject().put("hash", hash))
    }

    /** Matches made after since (ms). */
    fun matches(since: Long): List<MatchRow> {
        val arr = call("GET", "/matches?since=$since").optJSONArray("matches") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it).let { m -> MatchRow(m.str("hash"), m.optLong("at")) } }
    }

    /** Returns (count, newest like time in ms). */
    fun likesReceived(): Pair<Int, Long> = call("GET", "/likes").let { it.optInt("count") to it.optLong("latest") }

    fun entitlement(): Entitlement = ent(call("GET", "/entitlement"))

    /** Null once this user has swiped the demo. */
    fun demo(): Profile? = call("GET", "/demo").optJSONObject("profile")?.let { profile(it) }

    fun sendEvents(session: String, events: JSONArray) {
        call("POST", "/events", JSONObject().put("session", session).put("events", events))
    }

    /** The payment page's link. */
    fun purchase(): String? = call("POST", "/purchase").strOrNull("url")

    fun uploadVault(blob: String, keyCheck: String, count: Int) {
        call("PUT", "/vault", JSONObject().put("blob", blob).put("keyCheck", keyCheck).put("count", count))
    }

    private fun profile(o: JSONObject) = Profile(
        hash = o.str("hash"),
        name = o.str("name"),
        bio = o.str("bio"),
        photo = o.strOrNull("photo"),
        gender = o.str("gender"),
        pref = o.strOrNull("pref") ?: "a",
        age = o.optInt("age"),
    )

    /** Missing fields keep Entitlement's defaults. */
    private fun ent(o: JSONObject?): Entitlement {
        val d = Entitlement()
        if (o == null) return d
        return Entitlement(
            free = o.optInt("free", d.free),
            purchased = o.optInt("purchased", d.purchased),
            used = o.optInt("used", d.used),
            remaining = o.optInt("remaining", d.remaining),
            exhausted = o.optBoolean("exhausted", d.exhausted),
            packSwipes = o.optInt("packSwipes", d.packSwipes),
            packPaise = o.optInt("packPaise", d.packPaise),
        )
    }

    /** Sends a JSON body or raw bytes; returns the answer's JSON object ({} when there is none). */
    private fun call(
        method: String,
        path: String,
        json: JSONObject? = null,
        raw: ByteArray? = null,
        type: String = "application/json",
    ): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15_000
            c.readTimeout = 15_000
            store.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            val body = raw ?: json?.toString()?.toByteArray()
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", type)
                c.outputStream.use { it.write(body) }
            }
            val code = c.responseCode
            val ok = code in 200..299
            val text = (if (ok) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            val o = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (!ok) throw ApiException(code, o.strOrNull("error") ?: c.getHeaderField(0) ?: "HTTP $code")
            return o
        } finally {
            c.disconnect()
        }
    }

    companion object {
        /** The backend address, a setting read on every use. */
        val base: String
            get() = System.getProperty("twou.api") ?: System.getenv("TWOU_API") ?: "http://127.0.0.1:8787"

        /** Null or blank gives null; a full URL is kept; a media path is put under base. */
        fun mediaUrl(path: String?): String? = when {
            path.isNullOrBlank() -> null
            path.startsWith("http") -> path
            else -> base + path
        }
    }
}

/**
 * Turns a Profile into the minimal card shown in the UI; a blank name falls back to "2U"
 * and a non-positive age is left out.
 */
fun Profile.asCard(): ContactCard = ContactCard(
    name = name.ifBlank { "2U" },
    phone = "",
    hash = hash,
    photoUri = null,
    photoLowRes = false,
    affinity = 1f,
    guessedGender = gender,
    genderCertain = gender.isNotBlank(),
    age = age.takeIf { it > 0 },
    workPenalty = 0f,
    reason = "Swipe right to see how a match works",
)

/**
 * Tolerant of a field being JSON null or missing entirely, not just blank. org.json's
 * optString() can yield the literal string "null"; this normalizes all of these cases
 * to "" (callers that want null semantics use strOrNull).
 */
internal fun JSONObject.str(key: String): String = when {
    // isNull is true both for a missing key and for an explicit JSON null, so both give "".
    isNull(key) -> ""
    else -> optString(key).let { if (it == "null") "" else it }
}

/**
 * Whitespace-only values become null here too, e.g. " " gives null.
 */
internal fun JSONObject.strOrNull(key: String): String? = str(key).ifBlank { null }
