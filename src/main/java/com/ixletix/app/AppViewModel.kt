package com.ixletix.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun prepareJpeg(ctx: Context, uri: Uri): ByteArray? = withContext(
    Dispatchers.IO
) {
    runCatching {
        // A null stream fails the !! inside runCatching, so the result becomes null.
        val bitmap = ctx.contentResolver.openInputStream(uri)!!.use { input ->
            BitmapFactory.decodeStream(input)
        } ?: return@runCatching null
        // Caps the longer side at 1080 and never upscales. For example, 4000x3000 gives scale
        // 0.27, so 1080x810.
        val scale = minOf(1f, 1080f / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(),
            (bitmap.height * scale).toInt(), true) else bitmap
        ByteArrayOutputStream().use {
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, it)
            it.toByteArray()
        }
    }.getOrNull()
}

private const val DP_LIVE_AHEAD = 3

private const val DP_SWEEP = 48

/** The app's state and every action the screens hand on. Api calls run on the IO dispatcher. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    val store = Store(app)
    val api = Api(store)
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /** Counts refused swipes; the deck is laid out afresh on each, so the refused card is back at rest. */
    val refusals = MutableStateFlow(0)

    // The last deck build, kept so an edit can re-rank without reading the contacts again.
    private var cards: List<ContactCard> = emptyList()
    private var profiles: Map<String, Profile> = emptyMap()
    private var demoProfile: Profile? = null
    private var lastSwipe: Ranker.Scored? = null
    private val dpAsked = HashSet<String>()
    private var refreshJob: Job? = null

    private val ctx: Application get() = getApplication()

    /** Leaves Boot (or a finished step) for the first stage that applies. */
    fun advance() {
        val stage = when {
            !store.loggedIn -> if (store.pendingValid) Stage.Otp else Stage.Phone
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED -> Stage.Permission
            !store.profileDone -> Stage.ProfileSetup
            else -> Stage.Home
        }
        _ui.update { it.copy(stage = stage, busy = false, error = null, otpSentTo = store.pendingPhone ?: it.otpSentTo) }
        if (store.loggedIn) MatchWorker.schedule(ctx)
        if (stage == Stage.Home) refreshEverything()
    }

    fun permissionResult(granted: Boolean) {
        if (granted) advance()
        else _ui.update { it.copy(error = "2U builds your deck from your contacts, on this phone. Without them there is no one to show you.") }
    }

    fun sendOtp(phone: String) {
        val e164 = "+" + phone.filter(Char::isDigit)
        val country = Countries.forNumber(e164)
        if (country == null || !country.accepts(e164.length - 1 - country.dial.length)) {
            _ui.update { it.copy(error = "Enter a valid phone number") }
            return
        }
        _ui.update { it.copy(busy = true, error = null) }
        launchSafe {
            io { api.sendOtp(e164) }
            store.pendingPhone = e164
            store.pendingAt = System.currentTimeMillis()
            _ui.update { it.copy(busy = false, stage = Stage.Otp, phone = e164, otpSentTo = e164) }
        }
    }

    fun verifyOtp(code: String) {
        val phone = store.pendingPhone ?: return backToPhone()
        _ui.update { it.copy(busy = true, error = null) }
        launchSafe {
            val (token, hash) = io { api.verifyOtp(phone, code.trim()) }
            store.token = token
            store.myHash = hash
            store.myPhone = phone
            store.clearPending()
            Analytics.track("signed_in")
            advance()
        }
    }

    fun backToPhone() {
        store.clearPending()
        _ui.update { it.copy(stage = Stage.Phone, busy = false, error = null, otpSentTo = null) }
    }

    fun saveProfile(name: String, bio: String, gender: String, pref: String, age: Int, photo: ByteArray?) {
        _ui.update { it.copy(busy = true, error = null) }
        launchSafe {
            persistProfile(photo, name.trim(), bio.trim(), gender, pref, age)
            _ui.update { it.copy(busy = false) }
        }
    }

    /** Reads the contacts, asks the backend who is on 2U, ranks the deck, then seals the vault. */
    fun refreshEverything() {
        if (refreshJob?.isActive == true) return
        refreshJob = launchSafe {
            _ui.update { it.copy(deckLoading = true, loadingPhase = "Reading your contacts", error = null) }
            val country = store.myPhone?.let(Countries::forNumber) ?: Countries.deviceDefault(ctx)
            cards = io { Contacts.cards(Contacts.read(ctx), country) }
            _ui.update { it.copy(loadingPhase = "Finding who's on 2U", contactCount = cards.size) }
            val me = store.myHash
            profiles = io { api.profiles(cards.map { it.hash } + listOfNotNull(me)) }
            demoProfile = io { api.demo() }
            refreshLive()
            profiles[me]?.let { p ->
                _ui.update { it.copy(myName = p.name, myBio = p.bio, myPhoto = p.photo, myGender = p.gender, myPref = p.pref, myAge = p.age) }
            }
            _ui.update { s -> s.copy(onAppCount = cards.count { it.hash in profiles }) }
            rebuildDeck()
            _ui.update { it.copy(deckLoading = false, loadingPhase = "") }
            fetchDps(_ui.value.deck.take(DP_SWEEP))
            sealVault(newCode = false)
        }
    }

    /** Ranks the last build again; the demo profile goes on top until it is swiped. */
    fun rebuildDeck() {
        if (cards.isEmpty() && refreshJob?.isActive != true) return refreshEverything()
        val seen = store.liked + store.passed + _ui.value.matches.map { it.hash }
        val ranked = Ranker.rank(cards, profiles, store.gender, store.pref, store.age.takeIf { it > 0 }, seen)
        val demo = demoProfile?.takeIf { it.hash !in seen }
        val demoCard = demo?.asCard()
        val top = listOfNotNull(demoCard?.let { Ranker.Scored(it, demo, Float.MAX_VALUE) })
        _ui.update { it.copy(deck = top + ranked, demo = demoCard, demoPending = demoCard != null, canUndo = false) }
        lastSwipe = null
    }

    /** Back from the payment page or WhatsApp: matches, likes and entitlement again. */
    fun onResume() {
        if (_ui.value.stage == Stage.Home) launchSafe { refreshLive() }
    }

    private suspend fun refreshLive() {
        val matches = io { api.matches(0) }
        val (likes, _) = io { api.likesReceived() }
        val ent = io { api.entitlement() }
        _ui.update { it.copy(matches = matches, likesWaiting = likes, ent = ent) }
    }

    fun swipe(card: ContactCard, liked: Boolean, action: String, dwellMs: Long) {
        val state = _ui.value
        val scored = state.deck.firstOrNull { it.card == card } ?: return
        if (state.ent.exhausted) {
            _ui.update { it.copy(error = "You're out of swipes") }
            refusals.value++
            return
        }
        store.recordSwipe(card.hash, liked)
        lastSwipe = scored
        _ui.update { it.copy(deck = it.deck - scored, canUndo = true, error = null, demoPending = it.demoPending && card != it.demo) }
        Analytics.track("swipe", "liked" to liked, "action" to action, "dwellMs" to dwellMs, "onApp" to (scored.profile != null))
        // Display pictures stay DP_LIVE_AHEAD cards ahead of the moving deck.
        launchSafe { fetchDps(_ui.value.deck.take(DP_LIVE_AHEAD)) }
        launchSafe {
            val (matched, ent) = try {
                io { api.swipe(card.hash, liked, action, dwellMs) }
            } catch (e: ApiException) {
                // Refused (e.g. out of swipes): the card comes back on top.
                lastSwipe = null
                putBack(scored)
                refusals.value++
                throw e
            }
            _ui.update { it.copy(ent = ent, newMatch = if (matched) card else it.newMatch) }
            if (matched) {
                Analytics.track("match")
                val matches = io { api.matches(0) }
                _ui.update { it.copy(matches = matches) }
            }
        }
    }

    fun undo() {
        val last = lastSwipe ?: return
        lastSwipe = null
        putBack(last)
        launchSafe {
            val ent = io { api.undo(last.card.hash) }
            _ui.update { s -> s.copy(ent = ent, matches = s.matches.filterNot { it.hash == last.card.hash }) }
        }
    }

    private fun putBack(scored: Ranker.Scored) {
        store.liked = store.liked - scored.card.hash
        store.passed = store.passed - scored.card.hash
        _ui.update {
            it.copy(deck = listOf(scored) + it.deck, canUndo = false, demoPending = it.demoPending || scored.card == it.demo)
        }
    }

    fun unmatch(hash: String): Job = launchSafe {
        io { api.unmatch(hash) }
        _ui.update { s -> s.copy(matches = s.matches.filterNot { it.hash == hash }) }
    }

    fun contactFor(hash: String): ContactCard? =
        cards.firstOrNull { it.hash == hash } ?: _ui.value.demo?.takeIf { it.hash == hash }

    fun dismissIntro() = _ui.update { it.copy(introDismissed = true) }
    fun dismissMatch() = _ui.update { it.copy(newMatch = null) }
    fun dismissTeaser() = _ui.update { it.copy(teaserDismissed = true) }

    fun regenerateVaultCode() {
        launchSafe { sealVault(newCode = true) }
    }

    /** Seals the contact list under the stored vault code (a new one when asked) and uploads it. */
    private suspend fun sealVault(newCode: Boolean) {
        val hash = store.myHash ?: return
        val code = store.vaultCode.takeUnless { newCode } ?: Vault.newCode().also {
            store.vaultCode = it
            store.vaultSignature = null
        }
        _ui.update { it.copy(vaultCode = code, vaultSynced = false) }
        val sealed = cards
        io {
            val check = store.vaultSignature ?: Vault.keyCheck(code, hash).also { store.vaultSignature = it }
            api.uploadVault(Vault.b64(Vault.seal(ctx, sealed, code, hash)), check, sealed.size)
        }
        _ui.update { it.copy(vaultSynced = it.vaultCode == code) }
    }

    private suspend fun fetchDps(scored: List<Ranker.Scored>) {
        val want = scored.map { it.card.hash }.filter { it !in dpAsked }
        if (want.isEmpty()) return
        dpAsked += want
        val got = io { api.dps(want) }
        if (got.isNotEmpty()) _ui.update { it.copy(dps = it.dps + got) }
    }

    fun signOut() {
        MatchWorker.cancel(ctx)
        Analytics.track("sign_out")
        store.signOut()
        refreshJob?.cancel()
        cards = emptyList()
        profiles = emptyMap()
        demoProfile = null
        lastSwipe = null
        dpAsked.clear()
        _ui.value = UiState(stage = Stage.Phone)
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    /** Runs an action; a failure lands in UiState.error instead of crashing. */
    private fun launchSafe(block: suspend () -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val message = (e as? ApiException)?.message ?: "Can't reach 2U right now. Check your connection."
            _ui.update { it.copy(busy = false, deckLoading = false, loadingPhase = "", error = message) }
        }
    }
}
