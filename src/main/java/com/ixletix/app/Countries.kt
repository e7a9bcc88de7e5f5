package com.ixletix.app

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONArray
import java.util.Locale

/** The country registry + phone helpers, loaded from `assets/countries.json`.
 *  The device-country default below is only a *suggestion* to the user. */
object Countries {
    private var all: List<Country> = emptyList()
    /** Longest dial code first, for unambiguous prefix matching. */
    private var byDialDesc: List<Country> = emptyList()

    fun load(ctx: Context) {
        // Loads once; a missing or unreadable asset returns with the registry still empty, so a
        // later call retries.
        if (all.isNotEmpty()) return
        val text = runCatching {
            ctx.assets.open("countries.json").bufferedReader().use { it.readText() }
        }.getOrNull() ?: return
        val a = JSONArray(text)
        val out = ArrayList<Country>(a.length())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            out += Country(
                iso = o.getString("iso"), name = o.getString("name"),
                dial = o.getString("dial"), min = o.getInt("min"),
                max = o.getInt("max"), flag = o.getString("flag"),
            )
        }
        all = out
        // Stable sort, so countries with equally long dial codes keep their file order.
        byDialDesc = all.sortedByDescending { it.dial.length }
    }

    fun list(): List<Country> = all
    fun byIso(iso: String): Country? = all.firstOrNull { it.iso.equals(iso, ignoreCase = true) }

    /** Best guess of the user's country: the SIM's country ISO, then the
     *  network's, then the platform locale, then US. A suggestion only. */
    fun deviceDefault(ctx: Context): Country {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val iso = tm?.simCountryIso?.takeIf { it.isNotBlank() }
            ?: tm?.networkCountryIso?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().country
        // Throws if the registry has no US entry, including before load has filled it.
        return byIso(iso.uppercase(Locale.ROOT)) ?: byIso("US")!!
    }

    /** The country a full E.164 number carries, by longest dial-code match,
     *  preferring the country whose length rule the national digits satisfy. */
    fun forNumber(e164: String): Country? {
        val digits = e164.removePrefix("+")
        val candidates = byDialDesc.filter { digits.startsWith(it.dial) }
        if (candidates.isEmpty()) return null
        val maxDial = candidates.first().dial
        // For example, "+447911123456" with dial "44" leaves 10 national digits.
        val national = digits.length - maxDial.length
        // If no longest-dial country accepts that length, falls back to the first of them.
        return candidates.firstOrNull { it.dial == maxDial && it.accepts(national) }
            ?: candidates.first()
    }

    /** Search by name, ISO code or dial code (picker filter). */
    fun search(query: String): List<Country> {
        val q = query.trim().lowercase().removePrefix("+")
        if (q.isEmpty()) return all
        return all.filter {
            // Dial codes match by prefix, so "4" finds every code starting with 4; ISO must match
            // exactly.
            it.name.lowercase().contains(q) || it.iso.lowercase() == q || it.dial.startsWith(q)
        }
    }
}
