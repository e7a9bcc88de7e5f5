package com.ixletix.app

import android.content.Context

/** Offline first-name gender lookup.
 *  Loaded once from assets/names_gender.txt ("m Name" / "f Name" lines). */
object NameGender {
    private var male: Set<String> = emptySet()
    private var female: Set<String> = emptySet()
    private val cache = HashMap<String, String>()

    fun init(ctx: Context) {
        // Only a non-empty male set skips loading; an unreadable asset leaves both sets empty and
        // a later call tries again.
        if (male.isNotEmpty()) return
        val m = HashSet<String>(4000)
        val f = HashSet<String>(4000)
        runCatching {
            ctx.assets.open("names_gender.txt").bufferedReader().forEachLine { line ->
                if (line.length > 2) {
                    val rest = line.substring(2)
                    // Any other leading character is ignored.
                    when (line[0]) { 'm' -> m.add(rest); 'f' -> f.add(rest) }
                }
            }
        }
        male = m
        female = f
    }

    /** "m" male, "f" female (lookup first, then a name-suffix heuristic),
     *  or "" unknown. Results are cached per display name. */
    fun of(displayName: String): String {
        // The empty unknown result is cached too, so repeat lookups skip tokenizing.
        cache[displayName]?.let { return it }
        val tokens = Junk.firstNameTokens(displayName)
        val g = if (tokens.isEmpty()) "" else {
            // The first token found in either list decides (male list checked
            // first). If no token is known, fall back to the suffix heuristic
            // on the first token, which may leave it unknown.
            tokens.firstNotNullOfOrNull {
                when (it) {
                    in male -> "m"
                    in female -> "f"
                    else -> null
                }
            } ?: heuristic(tokens.first())
        }
        cache[displayName] = g
        return g
    }

    /** Offline name-suffix heuristic; male suffixes are checked first.
     *  Returns "" when no suffix matches. */
    private fun heuristic(n: String): String {
        // Names shorter than four characters are always unknown.
        if (n.length < 4) return ""
        val f = listOf("shree", "priya", "devi", "bai", "rani", "kumari", "lata",
            "mala", "wati", "vathi", "amma", "akka", "eena", "isha", "ika", "ita", "ina")
        val m = listOf("kumar", "raj", "deep", "preet", "jeet", "veer", "pal", "nath",
            "endra", "endar", "swamy", "appa", "anna", "bhai", "singh", "prasad")
        // Male suffixes win when a name ends in one from each list.
        if (m.any { n.endsWith(it) }) return "m"
        if (f.any { n.endsWith(it) }) return "f"
        return ""
    }
}
