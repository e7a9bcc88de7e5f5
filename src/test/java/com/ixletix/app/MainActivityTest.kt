/*
 * Drives MainActivity through Compose as a person would, under Robolectric, against the backend
 * and the contacts each test sets up. Each test launches its own ActivityScenario, which close()
 * shuts after the test. The helpers see, gone and tap wait up to 20 seconds for text before
 * acting. tab and swipeTop touch the root node by position where no labelled node exists. Later
 * steps check the outcome both on screen and through the backend, the Store, WorkManager or the
 * shadowed Application's started intents and notifications.
 */
package com.ixletix.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixletix.app.ui.openWhatsApp
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Each job driven through MainActivity as a person would, against the stub backend and contacts. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so close() can shut down whichever activity the test launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    // The default view model factory keeps the first test's Application; each test has its own.
    @Before
    fun freshFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .run { isAccessible = true; set(null, null) }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Every wait in this class shares this 20-second limit, after which the test fails.
     */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000, done)

    private fun see(text: String, substring: Boolean = true) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until no node contains the text, for example after a dialog has closed.
     */
    private fun gone(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /** Taps through the node's click action: on this small screen a bar or overlay may cover its centre. */
    private fun tap(text: String, substring: Boolean = false) {
        // Waiting first makes the tap fail on a timeout if the node never appears.
        see(text, substring)
        compose.onNodeWithText(text, substring).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The bottom bar's tabs carry no label until chosen: tap the slot at [index], left to right. */
    private fun tab(index: Int) = compose.onRoot().performTouchInput {
        // With a 360dp-wide screen the slot is (360 - 72) / 3 = 96dp, so index 1 lands at 32 + 100
        // + 48 = 180dp across, 44dp above the bottom edge.
        val slot = (width - 72.dp.toPx()) / 3
        click(Offset(32.dp.toPx() + (slot + 4.dp.toPx()) * index + slot / 2, height - 44.dp.toPx()))
    }

    private fun swipeTop(like: Boolean) = compose.onRoot().performTouchInput {
        // A like drags right from just left of centre to near the right edge, a pass does the
        // reverse, each over 300 ms.
        if (like) swipeRight(centerX - 40, right - 10, 300) else swipeLeft(centerX + 40, left + 10, 300)
    }

    /**
     * Gets past the demo intro that each signed-in launch shows first.
     */
    private fun home(): ActivityScenario<MainActivity> =
        launch().also { see("Let's begin the demo"); tap("Show me how it works") }

    @Test
    fun newUserSignsInGrantsContactsAndSetsUpProfile() {
        contacts("Neha Gupta" to "+919004011223")
        launch()
        see("What's your number?")
        // Sending with an empty number must show the validation error.
        tap("Send code")
        see("Enter a valid phone number")
        // The current dial code opens the country picker; searching India and tapping +91 changes
        // it.
        tap("+1", substring = true)
        compose.onNodeWithTag("Search country").performTextInput("India")
        tap("+91")
        val phone = Backend.newPhone()
        // Only the local digits are typed because the picked country supplies the dial code.
        compose.onNodeWithTag("Phone number").performTextInput(phone.removePrefix("+91"))
        tap("Send code")
        see("Code sent to $phone")
        compose.onNodeWithTag("Code").performTextInput("00000x")
        tap("Verify")
        see("Wrong code")
        compose.onNodeWithTag("Code").performTextClearance()
        // The backend reports the code it issued for this number, so the real code can be entered.
        compose.onNodeWithTag("Code").performTextInput(Backend.otp(phone))
        tap("Verify")
        see("Allow contacts")
        // Granting before the tap lets the app's permission check succeed.
        shadowOf(app as Application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        tap("Allow contacts")
        see("Your profile")
        compose.onNodeWithTag("Name").performTextInput("Dev")
        compose.onNodeWithTag("Age").performTextInput("27")
        tap("Man")
        // Man sets the gender and Women sets the preference, stored below as "f".
        tap("Women")
        tap("Save")
        see("Let's begin the demo")
        val store = Store(app)
        assertEquals(sha256Hex(phone), store.myHash)
        assertEquals(phone, store.myPhone)
        assertEquals("f", store.pref)
        // A second person reads the profile from the server, proving the age was uploaded and not
        // only kept locally.
        assertEquals(27, Person().api.profiles(listOf(store.myHash!!))[store.myHash]?.age)
    }

    @Test
    fun demoMatchesWithoutAPhoneAndLikesAreTeased() {
        contacts("Neha Gupta" to "+919004011223")
        signedIn()
        home()
        see("Someone likes you") // the demo likes every new user
        tap("Start swiping")
        // The deck holds the demo and Neha, so two cards are left.
        see("2 left")
        swipeTop(like = true)
        see("IT'S A MATCH")
        see("That's the whole app")
        tap("Keep swiping")
        gone("IT'S A MATCH")
        // Matching the demo used one card, leaving Neha.
        see("1 left")
    }

    @Test
    fun refusedSwipeLeavesTheCardOnTopUntilSwipesAreBought() {
        contacts("Bea Costa" to "+919004011223", "Cleo Diaz" to "+919004011225")
        val me = signedIn()
        // One hundred dislikes of fresh numbers use up the allowance before the app opens.
        repeat(100) { me.api.swipe(sha256Hex(Backend.newPhone()), false, "button", 1) }
        val scenario = home()
        tap("Start swiping")
        see("0 swipes")
        swipeTop(like = true)
        see("You're out of swipes")
        // The refused demo card must still be shown on top.
        until { compose.onNodeWithText("Riya (demo)").isDisplayed() }
        // The test endpoint marks the purchase as paid on the server.
        Backend.call("/test/paid", JSONObject().put("hash", me.hash))
        // Stepping back to STARTED and then to RESUMED runs the resume path, which fetches the new
        // entitlement.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        see("1000 swipes")
        swipeTop(like = false)
        // With the demo passed, the two contacts are left.
        see("2 left")
        gone("Riya (demo)")
    }

    @Test
    fun mutualLikeCelebratesOpensWhatsAppAndUnmatches() {
        val friend = Person()
        contacts("Asha Rao" to friend.phone)
        val me = signedIn()
        // The friend likes first, so my like below completes the match.
        friend.api.swipe(me.hash, true, "button", 100)
        home()
        tap("Start swiping")
        swipeTop(like = false) // the demo
        see("Asha Rao")
        swipeTop(like = true)
        see("IT'S A MATCH")
        tap("Say hi on WhatsApp")
        // The WhatsApp link uses the number without its plus sign, followed by a prefilled text.
        assertTrue(shadowOf(app as Application).nextStartedActivity.dataString!!.startsWith("https://wa.me/${friend.phone.drop(1)}?text="))
        tap("Keep swiping")
        // The middle tab is the matches list.
        tab(1)
        see("You both said yes.")
        tap("Asha Rao")
        assertTrue(shadowOf(app as Application).nextStartedActivity.dataString!!.startsWith("https://wa.me/"))
        openWhatsApp(app, "+1 (415) 555-0134", "David Miller") // a number as contacts often store it
        // Spaces, brackets and dashes are stripped, leaving only the digits after the country
        // code.
        assertTrue(shadowOf(app as Application).nextStartedActivity.dataString!!.startsWith("https://wa.me/14155550134?text="))
        // The icon opens a confirmation, and the button of the same name confirms it.
        compose.onNodeWithContentDescription("Unmatch").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Unmatch").performClick()
        see("No matches yet")
        // The unmatch also reaches the server, so the match list there empties.
        until { me.api.matches(0).isEmpty() }
    }

    @Test
    fun meEditsBuysShowsTheVaultAndSignsOutInTwoTaps() {
        contacts("Neha Gupta" to "+919004011223", "Ravi Kumar" to "+919004011225")
        val me = signedIn()
        home()
        // The last tab is the Me screen.
        tab(2)
        see("2 contacts ready for the browser")
        val code = Store(app).vaultCode!!
        // The vault code shown on screen is the one in the local store.
        see(code)
        tap("Edit profile")
        compose.onNodeWithTag("Bio").performTextInput("Tea over coffee")
        tap("Save")
        see("Tea over coffee")
        assertEquals("Tea over coffee", me.api.profiles(listOf(me.hash))[me.hash]?.bio)
        tap("Buy 1,000 swipes", substring = true)
        until { shadowOf(app as Application).peekNextStartedActivity() != null }
        assertTrue(shadowOf(app as Application).nextStartedActivity.dataString!!.startsWith(Api.base + "/pay/"))
        // Opening the payment page credits nothing until the server records payment.
        assertEquals(0, me.api.entitlement().purchased)
        val work = WorkManager.getInstance(app)
        // While signed in, the unique match-polling job is scheduled and not finished.
        assertTrue(work.getWorkInfosForUniqueWork("2u-match-poll").get().any { !it.state.isFinished })
        tap("Sign out")
        // The first Sign out tap only asks for confirmation, and Cancel keeps the user signed in.
        tap("Cancel")
        tap("Sign out")
        // The second tap opens the dialog again and the third confirms it.
        tap("Sign out")
        see("What's your number?")
        // Signing out clears the login and the vault code.
        assertTrue(!Store(app).loggedIn && Store(app).vaultCode == null)
        // Signing out also cancels the polling job.
        assertTrue(work.getWorkInfosForUniqueWork("2u-match-poll").get().all { it.state.isFinished })
    }

    @Test
    fun resumeBringsInAMatchMadeMeanwhile() {
        val friend = Person()
        contacts("Asha Rao" to friend.phone)
        val me = signedIn()
        val scenario = home()
        tab(1)
        see("No matches yet")
        // Both likes are made through the API while the app shows an empty match list.
        me.api.swipe(friend.hash, true, "button", 1)
        friend.api.swipe(me.hash, true, "button", 1)
        scenario.moveToState(Lifecycle.State.STARTED)
        // Only the resume step refreshes matches, so the new one appears without a relaunch.
        scenario.moveToState(Lifecycle.State.RESUMED)
        see("Asha Rao")
    }

    @Test
    fun workerNotifiesNewMatchesAndLikesOnce() {
        val me = signedIn()
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val friend = Person()
        me.api.swipe(friend.hash, true, "button", 1)
        friend.api.swipe(me.hash, true, "button", 1)
        // A third person's like adds to what the worker reports as likes.
        Person().api.swipe(me.hash, true, "button", 1)
        val worker = TestListenableWorkerBuilder.from(app, MatchWorker::class.java).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // One run posts exactly one match notification and one likes notification, matched by
        // title.
        assertEquals(setOf("It's a match! 🔥", "2 people like you 👀"),
            posted.map { it.extras.getCharSequence("android.title").toString() }.toSet())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runBlocking { worker.doWork() }
        // Once shown, the same match and likes are not notified again on the next run.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun eventsReachTheBackendOnLeavingAndSurviveAnOutage() {
        val scenario = launch()
        see("What's your number?")
        val nonce = System.nanoTime()
        // This property redirects the API base for this flush, so the event must survive a failed
        // send.
        System.setProperty("twou.api", "http://127.0.0.1:9")
        Analytics.track("ping", "n" to nonce)
        runBlocking { Thread.sleep(200); Analytics.flush() }
        // From here on, calls go to the normal backend again.
        System.clearProperty("twou.api")
        // Leaving the screen sends the buffer at once, far inside the loop's 15-second tick.
        scenario.moveToState(Lifecycle.State.CREATED)
        // The event must arrive within three seconds of stopping.
        val end = System.currentTimeMillis() + 3_000
        fun events() = Backend.call("/test/events").getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The nonce picks out this test's event among everything the backend has logged.
        while (events().none { it.optJSONObject("props")?.optLong("n") == nonce }) {
            assertTrue("not sent on stop", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
        val names = events()
        assertTrue(names.any { it.getString("name") == "app_open" })
        // A later send still delivers the event that failed, with its session filled in.
        assertTrue(names.any { it.optJSONObject("props")?.optLong("n") == nonce && it.getString("session").isNotEmpty() })
    }
}
