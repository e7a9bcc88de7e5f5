package com.ixletix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixletix.app.ContactCard
import com.ixletix.app.UiState

/**
 * The deck — a swipeable stack of contact cards.
 */

// Fling velocity in px/s.
private const val FLING_VELOCITY = 850f

private const val SWIPE_FRACTION = 0.26f

private val PALETTE: List<Pair<Color, Color>> = listOf(
    Color(0xFF2A2A30) to Color(0xFF121218),
    Color(0xFF2B2A22) to Color(0xFF141211),
    Color(0xFF14272E) to Color(0xFF0A1819),
    Color(0xFF102722) to Color(0xFF080F12),
    Color(0xFF2B3414) to Color(0xFF14240A),
    Color(0xFF232F34) to Color(0xFF11201B),
    Color(0xFF2E2E20) to Color(0xFF151510),
    Color(0xFF1A2A31) to Color(0xFF0E2019),
)

@Composable
fun DeckScreen(
    state: UiState,
    onSwipe: (ContactCard, Boolean, String, Long) -> Unit,
    onUndo: () -> Unit,
    onDismissTeaser: () -> Unit,
    onDismissIntro: () -> Unit,
    onRefresh: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        AuroraBackground(alpha = 0.55f)
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
        ) {
            DeckHeader(state)
            // weight(1f) gives the cards whatever height the header leaves.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Children of this Box draw in order, so the intro or teaser below sits on top of
                // whichever deck view is chosen here.
                when {
                    // The skeleton shows only while nothing is on screen yet. A reload that runs
                    // while cards are already dealt keeps the stack visible.
                    state.deckLoading && state.deck.isEmpty() -> DeckSkeleton(state.loadingPhase)
                    state.deck.isEmpty() -> EmptyDeck(state, onRefresh)
                    else -> CardStack(state.deck, state.dps, onSwipe, onUndo, state.canUndo)
                }
                // The demo intro takes precedence over the likes teaser.
                if (state.demoPending && !state.introDismissed) {
                    DemoIntro(onDismissIntro)
                } else if (state.likesWaiting > 0 && !state.teaserDismissed && state.deck.isNotEmpty()) {
                    LikesTeaser(state.likesWaiting, onDismissTeaser)
                }
            }
        }
    }
}

@Composable
private fun EmptyDeck(state: UiState, onRefresh: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        Mark(52.dp, decorative = true)
        Spacer(Modifier.height(16.dp))
        // NOT "You're all seen" — a fresh account with no card ever served has seen nobody.
        val fresh = state.deck.isEmpty() && state.nWhole == 0
        Text(
            if (fresh) "The deck isn't dealt yet."
            else "You've seen everyone tonight.",
            fontFamily = SF, fontWeight = FontWeight.Bold, fontSize = 20.sp,
            color = twou.paper, textAlign = TextAlign.Center,
            lineHeight = 24.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (fresh) "People are being vetted right now — give us a beat (and a good photo)."
            else "We'll refresh whenever the deck has new people for you.",
            fontFamily = SF, fontWeight = FontWeight.Medium, fontSize = 13.sp,
            color = twou.mute, textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
        Spacer(Modifier.height(24.dp))
        // The countdown label shows only for a fresh deck with a retry pending. A deckRetryIn of
        // zero or less falls back to the plain label. Either way the tap calls onRefresh.
        GlassButton(
            (if (fresh && state.deckRetryIn > 0) "Dealing… ${state.deckRetryIn}s"
             else "Refresh the deck"),
            onRefresh
        )
    }
}
