/*
 * Tests three pure pieces of logic: Ranker's two-sided filtering and ordering, Countries'
 * dial-code matching and search, and Vault's sealing. Each card built by the helper gets the
 * SHA-256 of its name as its hash, so names are distinct keys. Profiles are keyed by those hashes.
 * Countries must be loaded before it is queried.
 */
package com.ixletix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private fun card(name: String, gender: String = "", certain: Boolean = false, affinity: Float = 0f) =
        ContactCard(name, "+91", sha256Hex(name), null, true, affinity, gender, certain, null, 0f, "")

    @Test
    fun rankerHonoursPreferencesOnBothSides() {
        val asha = card("Asha", "f", certain = true)
        val ravi = card("Ravi", "m", certain = true)
        val guess = card("Kim", "m")
        val picky = card("Mira", "f", affinity = 1f)
        val seen = card("Seen", "f")
        val profiles = mapOf(picky.hash to Profile(picky.hash, pref = "f"), asha.hash to Profile(asha.hash, gender = "f"))
        val deck = Ranker.rank(listOf(guess, ravi, asha, picky, seen), profiles, "m", "f", 30, setOf(seen.hash))
            .map { it.card.name }
        // A certain mismatch, someone who only wants women, and a seen card are out; a guessed mismatch ranks last.
        assertEquals(listOf("Asha", "Kim"), deck)
    }

    @Test
    fun countriesMatchTheLongestDialCodeAndSearch() {
        Countries.load(app)
        // Numbers are matched to the country whose dial code is the longest prefix that fits.
        assertEquals("IN", Countries.forNumber("+919876543210")?.iso)
        assertEquals("US", Countries.forNumber("+14155550134")?.iso)
        // A bare plus sign matches no country.
        assertEquals(null, Countries.forNumber("+"))
        assertTrue(Countries.search("ind").any { it.iso == "IN" })
        // A dial-code query returns only the country that owns that code.
        assertEquals(listOf("GB"), Countries.search("+44").map { it.iso })
    }

    @Test
    fun vaultOpensOnlyWithItsCodeAndUser() {
        val code = Vault.newCode()
        val blob = Vault.seal(app, listOf(card("Asha", "f")), code, "me")
        // The code still works in lower case, so opening does not depend on its case.
        val json = JSONObject(Vault.open(blob, code.lowercase(), "me"))
        assertEquals("Asha", json.getJSONArray("contacts").getJSONObject(0).getString("n"))
        // A different code or a different user both fail to open the blob.
        assertThrows(Exception::class.java) { Vault.open(blob, Vault.newCode(), "me") }
        assertThrows(Exception::class.java) { Vault.open(blob, code, "someone else") }
    }
}
