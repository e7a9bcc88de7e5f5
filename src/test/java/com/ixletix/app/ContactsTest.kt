/*
 * Checks that Contacts turns the phone book into dating cards, using an installed ContactsStub
 * address book read with India as the home country. Contacts.read pulls the raw rows and
 * Contacts.cards filters, deduplicates and normalises them. It also fills in the hash, guessed
 * gender, age, affinity and work penalty for each card. The second test calls the Junk rules
 * directly on single numbers to show which lines count as a person's.
 */
package com.ixletix.app

import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixletix.app.stubs.ContactsStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactsTest {
    @Test
    fun onlyVisiblePeopleOutsideTheFamilyBecomeCards() {
        Countries.load(app)
        NameGender.init(app)
        ContactsStub.install()
        // India's entry sets the default country used to turn local numbers into E.164.
        val cards = Contacts.cards(Contacts.read(app), Countries.byIso("IN")!!)
        val names = cards.map { it.name }
        // The bank, the toll-free line, the hidden contact and both family members are left out.
        listOf("Axis Bank", "IRCTC", "Kavya Reddy", "Sunita Verma", "Karan Verma").forEach { assertFalse(it, it in names) }
        // Priya is saved twice under one number: one card.
        assertEquals(1, cards.count { it.phone == "+919876543210" })
        val priya = cards.first { it.phone == "+919876543210" }
        // A card's hash is the SHA-256 hex of its E.164 number, so it matches the hash the backend
        // uses.
        assertEquals(sha256Hex("+919876543210"), priya.hash)
        assertEquals("f", priya.guessedGender)
        // Priya's affinity must come out higher than Neha's.
        assertTrue(priya.affinity > cards.first { it.name == "Neha Gupta" }.affinity)
        assertNotNull(priya.age)
        // The landline is not a person's line; the mobile saved with a trunk 0 is.
        assertEquals("+919820123456", cards.first { it.name == "Rahul Verma" }.phone)
        assertEquals("Meera Joshi", cards.first { it.phone == "+919654321098" }.name)
        // Ananya's card has no age.
        assertNull(cards.first { it.name == "Ananya Iyer" }.age)
        // Vikram's card carries a work penalty of 1.2.
        assertEquals(1.2f, cards.first { it.name == "Vikram Singh" }.workPenalty)
        // A number already carrying another country's code keeps it and is not rewritten as
        // Indian.
        assertEquals("+14155550134", cards.first { it.name == "David Miller" }.phone)
    }

    @Test
    fun junkRulesRejectWhatIsNoPersonsLine() {
        Countries.load(app)
        // The helper passes the same E.164 string as both the raw and the normalised number, so
        // only the parsed form varies.
        fun person(name: String, e164: String, company: String = "", types: Set<Int> = setOf(Phone.TYPE_MOBILE)) =
            Junk.isPerson(name, e164, e164, company, "", types)
        assertTrue(person("Asha Rao", "+919876543210"))
        assertFalse(person("Asha Rao", "+91987654321")) // one digit short
        assertFalse(person("Asha Rao", "+915876543210")) // Indian mobiles start with 6-9
        // A name that itself contains a phone number is rejected.
        assertFalse(person("Call 9876543210", "+919876543210"))
        // Any company name marks the line as not a person's.
        assertFalse(person("Asha Rao", "+919876543210", company = "Rao Enterprises"))
        // A work fax type is enough to reject a number that otherwise passes.
        assertFalse(person("Asha Rao", "+919876543210", types = setOf(Phone.TYPE_FAX_WORK)))
        assertFalse(person("Helpdesk", "+18005551234"))
        // Here the raw text holds letters and no phone type is known, so the line is rejected even
        // though its E.164 form is valid.
        assertFalse(Junk.isPerson("Asha", "98765 ASHA", "+919876543210", "", "", emptySet()))
    }
}
