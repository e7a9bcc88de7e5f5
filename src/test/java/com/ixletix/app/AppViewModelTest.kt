/*
 * Runs AppViewModel's stage flow, deck, swipes, vault and profile saving under Robolectric, with
 * the store, backend and contacts set up by each test. advance() picks the stage from what the
 * Store holds. home() drives a signed-in model to a loaded Home screen before the deck and vault
 * checks run. Because work such as syncing entitlements and the vault finishes later, tests poll
 * with waitFor rather than reading the state at once.
 */
package com.ixletix.app

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The view model's rules and branches, run as MainActivity joins it, against the stand-ins. */
@RunWith(AndroidJUnit4::class)
class AppViewModelTest {
    @Before
    fun load() {
        // Both lookups must be loaded before any view model parses numbers or builds cards.
        Countries.load(app)
        NameGender.init(app)
    }

    private fun home(): AppViewModel = AppViewModel(app as Application).apply {
        advance()
        // Waits for the deck to load and the vault to sync as well as for the stage, so a test
        // never reads a half-filled state.
        waitFor { ui.value.stage == Stage.Home && !ui.value.deckLoading && ui.value.vaultSynced }
    }

    @Test
    fun launchPicksTheFirstStageThatApplies() {
        val store = Store(app)
        val vm = AppViewModel(app as Application)
        vm.advance()
        // With nothing stored, the first stage is phone entry.
        assertEquals(Stage.Phone, vm.ui.value.stage)
        store.pendingPhone = "+919876543210"
        // A code requested eleven minutes ago counts as expired, so the phone stage is kept.
        store.pendingAt = System.currentTimeMillis() - 11 * 60_000L
        vm.advance()
        assertEquals(Stage.Phone, vm.ui.value.stage) // the pending code has gone stale
        store.pendingAt = System.currentTimeMillis()
        vm.advance()
        assertEquals(Stage.Otp, vm.ui.value.stage)
        store.token = "t"
        store.myHash = "h"
        vm.advance()
        // A token and a hash together count as signed in, which moves on to asking for contacts.
        assertEquals(Stage.Permission, vm.ui.value.stage)
        vm.permissionResult(false)
        assertEquals(Stage.Permission, vm.ui.value.stage)
        assertTrue(vm.ui.value.error!!.contains("contacts"))
        // The real permission is granted before reporting success, so the system's permission
        // state matches the result passed in.
        org.robolectric.Shadows.shadowOf(app as Application).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        vm.permissionResult(true)
        assertEquals(Stage.ProfileSetup, vm.ui.value.stage)
    }

    @Test
    fun numbersOfNoKnownCountryOrLengthAreNotSent() {
        val vm = AppViewModel(app as Application)
        vm.advance()
        // The first number is too short for India and the second matches no dial code; neither may
        // reach the backend.
        for (bad in listOf("+91123456", "+999123")) {
            vm.sendOtp(bad)
            assertEquals(bad, "Enter a valid phone number", vm.ui.value.error)
            assertEquals(Stage.Phone, vm.ui.value.stage)
            // Nothing is saved as a pending phone, so a restart will not jump to the code screen.
            assertNull(Store(app).pendingPhone)
        }
    }

    @Test
    fun deckIsRankedWithTheDemoOnTopAndSealedForTheBrowser() {
        val me = signedIn()
        val friend = Person()
        friend.api.saveProfile("Asha Rao", "Coffee?", "f", "a", 26)
        friend.api.uploadPhoto(byteArrayOf(1, 2, 3))
        // The friend is on the app, Neha is not, and the bank is filtered out as no person's line.
        contacts("Asha Rao" to friend.phone, "Neha Gupta" to "+919004011223", "Axis Bank" to "+919004011224")
        val vm = home()
        val s = vm.ui.value
        // contactCount counts only the two person cards and onAppCount only the friend.
        assertEquals(2, s.contactCount)
        assertEquals(1, s.onAppCount)
        // The demo card is placed first, then the remaining cards in ranked order.
        assertEquals(listOf("Riya (demo)", "Asha Rao", "Neha Gupta"), s.deck.map { it.card.name })
        assertTrue(s.demoPending)
        // The friend's uploaded photo appears as a server media path keyed by their hash.
        assertTrue(s.dps.getValue(friend.hash).startsWith("/media/"))
        assertEquals("Me", s.myName)

        val vault = Backend.call("/test/vault?hash=${me.hash}")
        // The backend stores the same key check the device keeps locally as its vault signature.
        assertEquals(Store(app).vaultSignature, vault.getString("keyCheck"))
        // The uploaded blob is Base64 and opens with the shown vault code and the user's own hash.
        val opened = JSONObject(Vault.open(android.util.Base64.decode(vault.getString("blob"), 0), s.vaultCode, me.hash))
        assertEquals(2, opened.getJSONArray("contacts").length())

        vm.regenerateVaultCode()
        waitFor { vm.ui.value.vaultCode != s.vaultCode && vm.ui.value.vaultSynced }
        // A new code reseals the vault, so the server's key check changes too.
        assertNotEquals(vault.getString("keyCheck"), Backend.call("/test/vault?hash=${me.hash}").getString("keyCheck"))
    }

    @Test
    fun swipeUndoAndTheExhaustedRefusal() {
        val me = signedIn()
        contacts("Neha Gupta" to "+919004011223", "Ravi Kumar" to "+919004011225")
        val vm = home()
        val neha = vm.ui.value.deck.first { it.card.name == "Neha Gupta" }
        // A like removes the card from the deck, records the hash locally and enables undo.
        vm.swipe(neha.card, true, "button", 1500)
        assertTrue(neha.card.hash in Store(app).liked)
        assertFalse(neha in vm.ui.value.deck)
        assertTrue(vm.ui.value.canUndo)
        // The used count comes from the server's reply, so it is awaited.
        waitFor { vm.ui.value.ent.used == 1 }

        vm.undo()
        // Undo puts the card back on top, drops the local like and returns the swipe to the count.
        assertEquals(neha, vm.ui.value.deck.first())
        assertFalse(neha.card.hash in Store(app).liked)
        waitFor { vm.ui.value.ent.used == 0 }
        assertFalse(vm.ui.value.canUndo)

        repeat(100) { me.api.swipe("h$it", false, "button", 1) }
        // Swipes spent through the API reach the view model only on resume, which refreshes the
        // entitlement.
        vm.onResume()
        waitFor { vm.ui.value.ent.exhausted }
        vm.swipe(neha.card, true, "button", 1)
        assertEquals("You're out of swipes", vm.ui.value.error)
        // A refused swipe leaves the card on top and records no like.
        assertEquals(neha, vm.ui.value.deck.first())
        assertFalse(neha.card.hash in Store(app).liked)
    }

    @Test
    fun aSavedProfileWithAPhotoShowsAsMine() {
        val me = signedIn()
        contacts()
        val vm = home()
        // The name is given with spaces around it; the check below expects it trimmed.
        vm.saveProfile(" Dev ", "Hello", "m", "f", 30, byteArrayOf(9, 9))
        waitFor { !vm.ui.value.busy && vm.ui.value.myName == "Dev" }
        assertEquals("Hello", vm.ui.value.myBio)
        assertTrue(vm.ui.value.myPhoto!!.startsWith("/media/"))
        // The chosen preference is kept in the local store as well as sent to the server.
        assertEquals("f", Store(app).pref)
        assertEquals("Dev", me.api.profiles(listOf(me.hash))[me.hash]?.name)
    }
}
