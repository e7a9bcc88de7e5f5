package com.ixletix.app

import org.json.JSONObject

/**
 * Turns a Profile into the minimal card shown in the UI; a blank name falls back to "2U"
 * and a non-positive age is left out.
 */
fun Profile.asCard(): ContactCard = ContactCard(
    name = name.ifBlank { "2U" },
    bio = "",
    hash = hash,
    preferences = null,
    userRevealed = false,
    score = 1f,
    gender = gender,
    preferencesUnlocked = gender.isNotBlank(),
    age = age.takeIf { it > 0 },
    distanceKm = 0f,
    why = "Swipe right to see how a match works",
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
