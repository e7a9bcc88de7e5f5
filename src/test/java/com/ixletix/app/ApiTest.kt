/*
 * Drives the app's Api against the backend as two separate people, each a Person holding its own
 * phone, hash and Api. The first test follows one like that is not returned, then a like back that
 * makes a match, and checks that both sides see the same match time. The second test checks that a
 * refused call raises ApiException carrying the HTTP status and the server's own message. It
 * covers a wrong one-time code and a quota spent on 100 swipes.
 */
package com.ixletix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    @Test
    fun twoUsersWhoLikeEachOtherMatch() {
        val a = Person()
        val b = Person()
        // A person's hash is the SHA-256 hex of their phone number, which is the key every other
        // call here uses.
        assertEquals(sha256Hex(a.phone), a.hash)
        a.api.saveProfile("Asha", "Hi", "f", "m", 27)
        assertEquals("Asha", b.api.profiles(listOf(a.hash, "unknown"))[a.hash]?.name)
        // The pair's first value is false because b has not liked a yet.
        assertFalse(a.api.swipe(b.hash, true, "button", 900).first)
        assertEquals(2, b.api.likesReceived().first) // a and the demo
        val (matched, ent) = b.api.swipe(a.hash, true, "drag", 1200)
        assertTrue(matched)
        // b's first swipe leaves 99, so a fresh account starts with 100 swipes.
        assertEquals(99, ent.remaining)
        val at = a.api.matches(0).single { it.hash == b.hash }.at
        assertEquals(at, b.api.matches(0).single { it.hash == a.hash }.at)
        // matches(since) returns only matches later than since, so passing the match's own time
        // returns nothing.
        assertTrue(a.api.matches(at).isEmpty())
    }

    @Test
    fun refusalsCarryTheServersMessage() {
        val phone = Backend.newPhone()
        val api = Api(Store(app))
        api.sendOtp(phone)
        val wrong = assertThrows(ApiException::class.java) { api.verifyOtp(phone, "000000x") }
        assertEquals(401, wrong.code)
        assertEquals("Wrong code", wrong.message)

        val p = Person()
        // One hundred dislikes of made-up hashes use up the whole free allowance.
        repeat(100) { p.api.swipe("h$it", false, "button", 10) }
        val refused = assertThrows(ApiException::class.java) { p.api.swipe("h100", true, "button", 10) }
        assertEquals(402, refused.code)
        assertEquals("You're out of swipes", refused.message)
        // The payment link never credits swipes by itself.
        assertTrue(p.api.purchase()!!.startsWith(Api.base + "/pay/"))
        // Opening the payment link leaves the entitlement exhausted.
        assertTrue(p.api.entitlement().exhausted)
    }
}
