package com.ixletix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixletix.app.ui.BottomBar
import com.ixletix.app.ui.DeckScreen
import com.ixletix.app.ui.MatchCelebration
import com.ixletix.app.ui.MatchesScreen
import com.ixletix.app.ui.MeScreen
import com.ixletix.app.ui.OtpScreen
import com.ixletix.app.ui.PermissionScreen
import com.ixletix.app.ui.PhoneScreen
import com.ixletix.app.ui.ProfileScreen
import com.ixletix.app.ui.Splash
import com.ixletix.app.ui.openUrl
import com.ixletix.app.ui.openWhatsApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm: AppViewModel by viewModels()
        Countries.load(this)
        NameGender.init(this)
        Analytics.start(this, vm.api)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Ink.rose, onPrimary = Color.White, secondary = Ink.amber, tertiary = Ink.mint,
                    background = Ink.bg, onBackground = Ink.text, surface = Ink.surface, onSurface = Ink.text,
                    surfaceVariant = Ink.surfaceHi, onSurfaceVariant = Ink.muted, outline = Ink.stroke,
                    error = Ink.danger,
                ),
            ) { App(vm) }
        }
    }
}

/** Routes on the funnel stage; the resume observer lives here for the whole run. */
@Composable
private fun App(vm: AppViewModel) {
    val state by vm.ui.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.onResume()
            if (event == Lifecycle.Event.ON_STOP) Analytics.flushNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    val sendOtp = remember(vm) { SendOtpFunction(vm) }
    val verifyOtp = remember(vm) { VerifyOtpFunction(vm) }
    val backToPhone = remember(vm) { BackToPhoneFunction(vm) }
    val saveProfile = remember(vm) { SaveProfileFunction(vm) }
    when (state.stage) {
        Stage.Boot -> Splash(onDone = vm::advance)
        Stage.Phone -> PhoneScreen(state, sendOtp)
        Stage.Otp -> OtpScreen(state, verifyOtp, backToPhone)
        Stage.Permission -> PermissionScreen(state, vm::permissionResult)
        Stage.ProfileSetup -> ProfileScreen(state, editing = false, onSave = saveProfile, onClose = null)
        Stage.Home -> Home(vm, state, saveProfile)
    }
}

@Composable
private fun Home(vm: AppViewModel, state: UiState, saveProfile: SaveProfileFunction) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val swipe = remember(vm) { SwipeCardFunction(vm) }
    val undo = remember(vm) { UndoFunction(vm) }
    val dismissTeaser = remember(vm) { DismissTeaserFunction(vm) }
    val dismissIntro = remember(vm) { DismissIntroFunction(vm) }
    val refresh = remember(vm) { RefreshEverythingFunction(vm) }
    val contactFor = remember(vm) { ContactForFunction(vm) }
    val unmatch = remember(vm) { UnmatchFunction(vm) }
    val signOut = remember(vm) { SignOutFunction(vm) }
    val newCode = remember(vm) { RegenerateVaultCodeFunction(vm) }
    val dismissMatch = remember(vm) { DismissMatchFunction(vm) }
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var editing by rememberSaveable { mutableStateOf(false) }
    // Newest match time seen on the Matches tab; newer matches light the badge.
    var seenAt by rememberSaveable { mutableLongStateOf(0L) }
    val newest = state.matches.maxOfOrNull { it.at } ?: 0L
    LaunchedEffect(tab, newest) { if (tab == 1 && newest > seenAt) seenAt = newest }
    BackHandler(enabled = editing) { editing = false }

    Box(Modifier.fillMaxSize()) {
        if (editing) {
            ProfileScreen(state, editing = true, onSave = { name, bio, gender, pref, age, jpeg ->
                saveProfile(name, bio, gender, pref, age, jpeg)
                // The editor closes once the save is through, and stays open on an error.
                scope.launch { if (vm.ui.first { !it.busy }.error == null) editing = false }
            }, onClose = { editing = false })
        } else {
            when (tab) {
                0 -> key(vm.refusals.collectAsState().value) { DeckScreen(state, swipe, undo, dismissTeaser, dismissIntro, refresh) }
                1 -> MatchesScreen(state, contactFor, onOpenChat = { openWhatsApp(ctx, it.phone, it.name) }, onUnmatch = unmatch)
                else -> MeScreen(
                    state, onEdit = { editing = true }, onSignOut = signOut, onNewCode = newCode,
                    onBuy = { scope.launch(Dispatchers.IO) { vm.awaitPurchaseLink { scope.launch { openUrl(ctx, it) } } } },
                )
            }
            Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding()) {
                BottomBar(tab, state.matches.count { it.at > seenAt }) { tab = it }
            }
            // Refusals and network trouble (e.g. out of swipes) show above the bar.
            state.error?.let {
                Text(it, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp), color = Ink.danger)
            }
        }
        state.newMatch?.let { card ->
            MatchCelebration(card, state.myPhoto, onMessage = { openWhatsApp(ctx, card.phone, card.name) }, onDismiss = dismissMatch)
        }
    }
}
