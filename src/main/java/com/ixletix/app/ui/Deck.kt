/*
 * Renders the swipe deck. DeckScreen reads UiState and shows one of three things: a loading
 * skeleton, an empty-deck message, or CardStack with up to three cards. It can also lay an intro
 * or a likes teaser over them. CardStack keeps the top card's drag offset in Animatables keyed by
 * that card's hash, and turns it into a progress value t. That value drives the card's tilt, the
 * LIKE/NOPE stamps in SwipeCard, how the next card grows into place, and the highlight on the two
 * round buttons. A drag past the threshold, a qualifying flick or a button tap all go through
 * cardStackFling. It animates the card off-screen and only then calls onSwipe. When a different
 * card becomes the deck's first, the hash-keyed state starts over from zero.
 */
package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixletix.app.Api
import com.ixletix.app.AppViewModel
import com.ixletix.app.ContactCard
import com.ixletix.app.Ink
import com.ixletix.app.Ranker
import com.ixletix.app.UiState
import com.ixletix.app.cardRadius
import com.ixletix.app.display
import com.ixletix.app.heatBrush
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The deck — a swipeable stack of contact cards.
 */

// Fling velocity in px/s.
private const val FLING_VELOCITY = 850f

/**
 * Share of the screen width a drag must pass to count as a swipe. On a 1100 px wide screen the
 * threshold is 286 px.
 */
private const val SWIPE_FRACTION = 0.26f

/**
 * Pairs of top and bottom gradient colours for InitialsBackdrop, which picks one pair by the hash
 * of the contact's name.
 */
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

/**
 * Entry composable for the deck. onSwipe receives the card, true for a right swipe, the method
 * ("drag", "flick" or "button") and the dwell time in milliseconds. onRefresh is wired to the
 * empty-deck Refresh button.
 */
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
        AuroraBackground(intensity = 0.55f)
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
        ) {
            DeckHeader(state)
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Order matters here. The skeleton appears only while loading with no cards yet. A
                // deck that already has cards keeps showing the stack even while state.deckLoading
                // is true.
                when {
                    state.deckLoading && state.deck.isEmpty() -> DeckSkeleton(state.loadingPhase)
                    state.deck.isEmpty() -> EmptyDeck(state, onRefresh)
                    else -> CardStack(state.deck, state.dps, onSwipe, onUndo, state.canUndo)
                }
                // The demo intro takes precedence over the likes teaser.
                if (state.demoPending && !state.introDismissed) {
                    // Both overlays are composed after the deck content in the same centred Box,
                    // so they draw over the cards. Like the stack, they leave 178dp free at the
                    // bottom.
                    DemoIntro(onDismissIntro)
                } else if (state.likesWaiting > 0 && !state.teaserDismissed && state.deck.isNotEmpty()) {
                    // The teaser is suppressed once the deck is empty, so it never sits on top of
                    // the empty-deck message.
                    LikesTeaser(state.likesWaiting, onDismissTeaser)
                }
            }
        }
    }
}

/**
 * Header row with the wordmark, the number of cards left, a line about contacts and the swipes
 * chip, which is pushed to the far end by a weighted spacer.
 */
@Composable
private fun DeckHeader(state: UiState) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 22.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Wordmark(30)
        Spacer(Modifier.width(12.dp))
        Column {
            // Counts every card still in state.deck, not only the three that CardStack renders.
            Text("${state.deck.size} left", style = MaterialTheme.typography.labelLarge, color = Ink.text)
            Text(
                if (state.onAppCount > 0) "${state.onAppCount} of them are on 2U" else "from your contacts",
                style = MaterialTheme.typography.bodyMedium, color = Ink.dim,
            )
        }
        Spacer(Modifier.weight(1f))
        // Passes the remaining-swipes count from state.ent straight through. Zero or any negative
        // value puts the chip in its pulsing state.
        SwipesChip(state.ent.remaining)
    }
}

@Composable
private fun SwipesChip(swipes: Int) {
    val zero = swipes <= 0
    // The infinite transition keeps running whatever the count. Its alpha goes from 1 down to 0.35
    // over 560 ms and back, a full cycle of 1120 ms, but is applied only when zero is true.
    val transition = rememberInfiniteTransition(label = "chip")
    val chipAlpha by transition.animateFloat(
        initialValue = 1f, targetValue = 0.35f,
        animationSpec = infiniteRepeatable(tween(560, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "chipA",
    )
    // The chip only pulses and turns rose once no swipes are left.
    Text(
        text = "$swipes swipes",
        style = MaterialTheme.typography.bodyMedium,
        color = if (zero) Color.White else Ink.dim,
        modifier = Modifier
            .alpha(if (zero) chipAlpha else 1f)
            .clip(RoundedCornerShape(50))
            .background(if (zero) Ink.rose else Color.Transparent)
            .border(1.dp, if (zero) Ink.rose else Ink.stroke, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

// The CardStack composable lays out the top three cards, their swipe and drag handling,
// and the action buttons.
@Composable
private fun CardStack(
    deck: List<Ranker.Scored>,
    dps: Map<String, String>,
    onSwipe: (ContactCard, Boolean, String, Long) -> Unit,
    onUndo: () -> Unit,
    canUndo: Boolean,
) {
    // Only the first three ranked cards are composed. With an empty deck the function returns
    // before any state or layout is created.
    val top3 = deck.take(3)
    val top = top3.firstOrNull() ?: return
    val density = LocalDensity.current
    // Converts the configured screen width from dp to pixels. For example, 400dp at density 2.75
    // gives 1100 px. The offsets and the fling target are all in pixels.
    val width = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val thPx = width * SWIPE_FRACTION
    val haptic = LocalHapticFeedback.current

    // Each piece of per-card state is remembered under the top card's hash. When the first card
    // changes, the offsets go back to 0, the dwell clock restarts, and the commit guard and armed
    // side clear.
    val offsetX = remember(top.card.hash) { Animatable(0f) }
    val offsetY = remember(top.card.hash) { Animatable(0f) }
    val shownAt = remember(top.card.hash) { System.currentTimeMillis() }
    val scope = rememberCoroutineScope()
    // Set by cardStackFling and never cleared there. It goes back to false only when a new top
    // card re-keys this remember, so each card can be flung at most once.
    val committed = remember(top.card.hash) { mutableStateOf(false) }
    // Side whose threshold was last reached: 1 for right, -1 for left, 0 for neither. It makes the
    // threshold haptic fire once per crossing instead of on every frame.
    val armed = remember(top.card.hash) { mutableIntStateOf(0) }

    // Normalised drag progress. A 143 px drag against a 286 px threshold gives 0.5, and anything
    // past the threshold stays at ±1. It is recomputed on each recomposition as offsetX changes.
    val t = (offsetX.value / thPx).coerceIn(-1f, 1f)
    LaunchedEffect(t) {
        // Reruns whenever t changes. Only a fully saturated t counts as a side, so moving back
        // below the threshold re-arms the haptic for the next crossing.
        val side = when {
            t > 0.999f -> 1
            t < -0.999f -> -1
            else -> 0
        }
        // Fires when entering a side from 0 and also when jumping straight from one side to the
        // other. Moving back to 0 stays silent.
        if (side != armed.intValue && side != 0) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        armed.intValue = side
    }

    Box(Modifier.fillMaxSize().padding(bottom = 178.dp), contentAlignment = Alignment.Center) {
        val behind = top3.drop(1)
        // behind holds zero to two cards. Reversing it composes the deepest card first so the
        // nearer one draws over it. With two behind, ri 0 gets depth 2 and ri 1 gets depth 1.
        behind.reversed().forEachIndexed { ri, scored ->
            val depth = behind.size - ri
            // Only the card directly behind reacts to the drag. At t = ±1 the nudge adds 0.05 to
            // its 0.95 scale and the decay cancels its 16dp drop, so it sits exactly where the top
            // card rests.
            val nudge = abs(t) * 0.05f
            val behindDp = with(density) { (16 * depth).dp.toPx() }
            val decay = abs(t) * with(density) { 16.dp.toPx() }
            val yBase = behindDp - (if (depth == 1) decay else 0f)
            // Photo looked up in the dps map by card hash. A missing key gives null, and SwipeCard
            // then falls through to its other photo sources.
            val photo = dps[scored.card.hash]
            SwipeCard(
                scored, 0f, photo,
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Depth 2 stays at scale 0.90. Depth 1 goes from 0.95 at rest to 1.0 at
                        // the threshold, for example 0.975 at t = 0.5.
                        val s = 1f - depth * 0.05f + (if (depth == 1) nudge else 0f)
                        scaleX = s
                        scaleY = s
                        translationY = yBase
                        // The next card fades from 0.75 to fully opaque as t reaches ±1. The
                        // deepest card stays at 0.55.
                        alpha = if (depth == 1) 0.75f + 0.25f * abs(t) else 0.55f
                    },
            )
        }

        val photo = dps[top.card.hash]
        SwipeCard(
            top, t, photo,
            Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                .graphicsLayer {
                    // Tilts up to 12 degrees at the threshold, clockwise for right drags, and
                    // holds that angle past it because t is clamped.
                    rotationZ = t * 12f
                    // The pivot sits 1.8 card heights down, below the card, so the tilt swings the
                    // card along a wide arc instead of spinning it about its centre.
                    transformOrigin = TransformOrigin(0.5f, 1.8f)
                }
                .pointerInput(top.card.hash) {
                    // The tracker lives inside this pointerInput block, which restarts for each
                    // new top card, so velocity samples never carry over between cards.
                    val tracker = VelocityTracker()
                    // On release, a drag past thPx commits in the direction of the offset.
                    // Otherwise a flick faster than FLING_VELOCITY commits in the direction of its
                    // velocity, unless it runs against a nonzero offset. Examples with a 286 px
                    // threshold: 100 px right at -1200 px/s is a slip and springs back. 100 px
                    // right at 1200 px/s swipes right as "flick". 0 px at -900 px/s swipes left as
                    // "flick". 300 px at any speed is reported as "drag".
                    detectDragGestures(
                        onDragStart = { tracker.resetTracking() },
                        onDragEnd = {
                            val vx = tracker.calculateVelocity().x
                            val flicked = abs(vx) > FLING_VELOCITY
                            val past = abs(offsetX.value) > thPx
                            val right = if (past) offsetX.value > 0 else vx > 0
                            // A flick against the drag's direction is a slip, not a gesture.
                            val slip = !past && flicked &&
                                offsetX.value != 0f && (vx > 0) != (offsetX.value > 0)
                            if (past || (flicked && !slip)) {
                                cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, right, if (flicked && !past) "flick" else "drag", vx)
                            } else {
                                // Snap-back case. X returns on a bouncy spring while Y eases back
                                // over 220 ms, and both run in parallel in their own coroutines.
                                scope.launch { offsetX.animateTo(0f, spring(dampingRatio = 0.72f, stiffness = 420f)) }
                                scope.launch { offsetY.animateTo(0f, tween(220)) }
                            }
                        },
                        onDragCancel = {
                            scope.launch { offsetX.animateTo(0f, spring(dampingRatio = 0.72f, stiffness = 420f)) }
                            scope.launch { offsetY.animateTo(0f, tween(220)) }
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            tracker.addPosition(change.uptimeMillis, change.position)
                            scope.launch {
                                // snapTo is a suspend call, so each drag delta is applied in a
                                // launched coroutine. The drag moves the card one to one
                                // horizontally.
                                offsetX.snapTo(offsetX.value + drag.x)
                                // Vertical movement is damped to 35 percent of the finger's
                                // motion, so the card mostly slides sideways.
                                offsetY.snapTo(offsetY.value + drag.y * 0.35f)
                            }
                        },
                    )
                },
        )
    }

    // Dismiss, undo and like actions in a centred row near the bottom edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Dismiss, undo and like sit in fixed-width slots so the row stays centred. Each round
        // button lights up once the drag passes 35 percent of the threshold on its side.
        Row(Modifier.padding(bottom = 92.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(96.dp), contentAlignment = Alignment.Center) {
                RoundAction(Icons.Rounded.Close, Ink.danger, 62.dp, t < -0.35f) {
                    // A button press sends a fixed -2600 px/s. On a 1100 px screen the card
                    // travels 2090 px, which works out to about 804 ms, clamped down to 340 ms.
                    // Because of the shared guard, a tap during a drag's own fling does nothing.
                    cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, false, "button", -2600f)
                }
            }
            // Undo does nothing but fade when canUndo is false.
            Box(Modifier.width(72.dp), contentAlignment = Alignment.Center) { UndoAction(canUndo, onUndo) }
            Box(Modifier.width(96.dp), contentAlignment = Alignment.Center) {
                RoundAction(Icons.Rounded.Favorite, Ink.rose, 74.dp, t > 0.35f, true) {
                    cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, true, "button", 2600f)
                }
            }
        }
    }
}

// Teaser card telling the user how many people like them, with a pulsing glow
// behind a blurred avatar.
@Composable
private fun LikesTeaser(count: Int, onStart: () -> Unit) {
    // Shimmer alpha goes from 0.35 to 0.75 over 1700 ms and reverses. It drives only the glow
    // behind the avatar.
    val shimmer = rememberInfiniteTransition(label = "teaser")
    val alpha by shimmer.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.75f,
        animationSpec = infiniteRepeatable(tween(1700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "shimmer",
    )
    Box(
        Modifier.fillMaxSize().padding(bottom = 178.dp)
            .clip(RoundedCornerShape(cardRadius))
            .background(Brush.linearGradient(listOf(Ink.surfaceHi, Ink.surface)))
            .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius)),
    ) {
        Column(
            Modifier.align(Alignment.Center).padding(30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The glow colour's alpha is half the shimmer, so it pulses between 0.175 and
                // 0.375.
                Glow(Ink.rose.copy(alpha = alpha * 0.5f), 210.dp)
                Box(
                    Modifier.size(150.dp).clip(CircleShape).background(Ink.surfaceHi)
                        .blur(18.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Person, null, Modifier.size(96.dp), tint = Ink.rose.copy(alpha = 0.55f))
                }
                Text("?", color = Ink.text.copy(alpha = 0.85f), fontSize = 54.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
            }
            Spacer(Modifier.height(26.dp))
            // A count of exactly 1 switches the headline and body to singular wording. Any other
            // count is printed as a number.
            Text(
                if (count == 1) "Someone likes you" else "$count people like you",
                color = Ink.text, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                if (count == 1) "They're one of your contacts, and they're somewhere in this deck. Swipe right on them and you'll both find out."
                else "They're all in your contacts, somewhere in this deck. Swipe right on them and you'll both find out.",
                color = Ink.muted, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge,
            )

            Spacer(Modifier.height(8.dp))
            // Blurred placeholder bars hinting at hidden names.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Two fixed-width bars, 70dp and 46dp, stand in for names. They carry no data.
                listOf(70.dp, 46.dp).forEach { w ->
                    Box(
                        Modifier.width(w).height(14.dp).clip(RoundedCornerShape(7.dp))
                            .background(Ink.text.copy(alpha = 0.18f))
                            .blur(5.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            // The button calls onStart, which DeckScreen wires to onDismissTeaser.
            HeatButton("Start swiping", Modifier.fillMaxWidth(0.8f), onClick = onStart)
        }
    }
}

/**
 * 48dp circular undo button. Its opacity animates between 1 and 0.32 with the enabled flag.
 */
@Composable
private fun UndoAction(enabled: Boolean, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    val alpha = animateFloatAsState(if (enabled) 1f else 0.32f, Motion.quick, label = "undo")
    Box(
        modifier = Modifier
            .size(48.dp)
            .alpha(alpha.value)
            .clip(CircleShape)
            .background(Ink.surfaceHi)
            .border(1.dp, Ink.stroke, CircleShape)
            .clickableWithoutIndication(remember(enabled, haptic, onClick) {
                {
                    // A disabled tap is swallowed, with no haptic and no callback. The lambda is
                    // remembered on enabled, haptic and onClick, so a change to any of them
                    // rebuilds it and the tap sees the current flag.
                    if (enabled) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onClick()
                    }
                }
            }),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Undo, contentDescription = null, tint = Ink.amber, modifier = Modifier.size(20.dp))
    }
}

/**
 * Round action button. filled marks the drag as leaning toward this action, and primary selects
 * the heat gradient fill with a white icon.
 */
@Composable
private fun RoundAction(
    icon: ImageVector,
    tint: Color,
    size: Dp,
    filled: Boolean,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    // While filled, the button grows to 114 percent on a spring and a tinted glow fades in over
    // 180 ms. Both return when the drag moves away.
    val press = animateFloatAsState(if (filled) 1.14f else 1f, Motion.spring(), label = "act")
    val glow = animateFloatAsState(if (filled) 0.50f else 0f, tween(180), label = "glow")
    // Non-primary buttons use a two-stop gradient of the same colour, which paints a flat fill
    // through the same Brush parameter.
    val bg = if (primary) heatBrush else Brush.linearGradient(listOf(Ink.surfaceHi, Ink.surfaceHi))
    val border = if (primary) Color.Transparent else Ink.stroke
    Box(
        modifier = Modifier
            .size(size)
            // press feedback only — no idle pulse
            .scale(press.value)
            // ambient dissolved colour bleed behind
            .drawBehind {
                val a = glow.value
                if (a > 0.01f) {
                    // The glow is drawn before the clip in the modifier chain, so it can spill
                    // past the circle. For a 74dp button its radius is about 70dp, against a 37dp
                    // button radius. Alphas of 0.01 or below skip drawing entirely.
                    val r = this.size.minDimension * 0.95f
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to tint.copy(alpha = a),
                            0.55f to tint.copy(alpha = a * 0.35f),
                            1f to Color.Transparent,
                            radius = r,
                        ),
                        radius = r,
                    )
                }
            }
            .clip(CircleShape)
            .background(bg)
            .border(1.dp, border, CircleShape)
            .clickableWithoutIndication(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is sized at 42 percent of the button, about 31dp for the 74dp like button.
        Icon(icon, contentDescription = null, tint = if (primary) Color.White else tint, modifier = Modifier.size(size * 0.42f))
    }
}

// A single card on the swipe deck: photo, name, age, bio or ranking reason, and LIKE/NOPE
// stamps that fade in with the swipe offset.

// ----- The card ------------------------------------------------------------------------------

@Composable
private fun SwipeCard(
    scored: Ranker.Scored,
    offset: Float,
    photo: String? = null,
    modifier: Modifier = Modifier,
) {
    // Draws one contact card. offset is the normalised progress t, where positive values show LIKE
    // and negative values show NOPE. Cards behind the top one pass 0, so they never show a stamp.
    val card = scored.card
    val profile = scored.profile
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(cardRadius))
            .background(Ink.surface)
            .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius)),
    ) {
        val profileUrl = Api.mediaUrl(profile?.photo)
        val photoUrl = Api.mediaUrl(photo)
        // Photo sources are tried in order: the profile photo URL, then the dps URL passed in,
        // then the card's local photo URI (handled as low-res or full-bleed), and finally a
        // gradient with initials. Only the first match is drawn.
        when {
            profileUrl != null -> AsyncImage(
                model = profileUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            photoUrl != null -> AsyncImage(
                model = photoUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // A low-res local photo is not stretched across the card. It is laid full-size behind,
            // blurred and at 22 percent opacity, over the initials backdrop, and shown sharp only
            // in the round avatar on top.
            card.photoUri != null && card.photoLowRes -> {
                InitialsBackdrop(card.name, showInitials = true)
                AsyncImage(
                    model = card.photoUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(64.dp)
                        .alpha(.22f),
                )
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Uses the same 168dp size and -46dp lift as the initials circle, so the
                    // avatar lines up with it. The 2.5dp padding between the two clips leaves a
                    // ring of the heat gradient around the photo.
                    Box(
                        Modifier
                            .size(168.dp)
                            .offset(y = (-46).dp)
                            .clip(CircleShape)
                            .background(heatBrush)
                            .padding(2.5.dp)
                            .clip(CircleShape),
                    ) {
                        AsyncImage(
                            model = card.photoUri,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            card.photoUri != null -> AsyncImage(
                model = card.photoUri,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            else -> InitialsBackdrop(card.name)
        }

        // Bottom scrim keeps the name and bio legible over the photo.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.35f to Color.Transparent,
                        0.72f to Color(0xCC07060B),
                        1f to Color(0xF20B0A0F),
                    ),
                ),
        )

        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(24.dp),
        ) {
            if (profile != null) {
                Row(
                    Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(heatBrush)
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.Bolt, null, tint = Color.White, modifier = Modifier.size(13.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("ON 2U", color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
            }

            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    card.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = Color.White,
                    style = MaterialTheme.typography.displayMedium,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A profile age of 0 or less falls back to the card's age.
                val age = profile?.age.takeIf { (it ?: 0) > 0 } ?: card.age
                // A profile age of 0 gives way to the card's age. For example, profile age 0 and
                // card age 31 show 31. If both are missing or not positive, the age is hidden.
                if (age != null && age > 0) {
                    Spacer(Modifier.width(10.dp))
                    Text(
                        "$age",
                        color = Color.White.copy(alpha = .6f),
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
            val bio = profile?.bio.orEmpty()
            // A non-blank profile bio replaces the ranking reason. The reason and its sparkle icon
            // appear only when the bio is blank.
            when {
                bio.isNotBlank() -> {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        bio,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        color = Color.White.copy(alpha = .82f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                card.reason.isNotBlank() -> {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.AutoAwesome, null, tint = Ink.amber, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(card.reason, color = Color.White.copy(alpha = .72f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // Each stamp takes only its own sign of the offset, so at most one shows at a time. The
        // top card's t is clamped to ±1, so progress never exceeds 1 there.
        Stamp("LIKE", Ink.mint, Alignment.TopStart, -12f, progress = offset.coerceAtLeast(0f))
        Stamp("NOPE", Ink.danger, Alignment.TopEnd, 12f, progress = (-offset).coerceAtLeast(0f))
    }
}

// A rotated, bordered label that fades and grows in with progress; hidden while progress is tiny.
@Composable
private fun BoxScope.Stamp(text: String, color: Color, alignment: Alignment, rotation: Float, progress: Float) {
    // Skips composing at 2 percent or less. Otherwise the stamp scales as 0.85 + 0.25 × progress:
    // 0.975 at half progress and 1.10 at full. Opacity is capped at 1.
    if (progress <= 0.02f) return
    Box(
        Modifier
            .align(alignment)
            .padding(26.dp)
            .rotate(rotation)
            .alpha(progress.coerceAtMost(1f))
            .scale(0.25f * progress + 0.85f)
            .border(4.dp, color, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(text, color = color, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
    }
}

// Gradient picked from the palette by the name's hash, optionally with up to two initials on top.
@Composable
private fun InitialsBackdrop(name: String, showInitials: Boolean = true) {
    // Splits on single spaces, drops blank pieces and keeps the first letter of up to two words.
    // "mary  ann smith" gives "MA", and a blank name later shows "?". A hash of -3 maps to palette
    // index (-3 + 8) % 8 = 5.
    val initials = name.trim().split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().toString().uppercase(Locale.ROOT) }
    // Keeps the index non-negative for negative hash codes.
    val (top, bottom) = PALETTE[(name.hashCode() % PALETTE.size + PALETTE.size) % PALETTE.size]
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(top, bottom))),
        contentAlignment = Alignment.Center
    ) {
        if (showInitials) {
            Box(
                Modifier
                    .size(168.dp)
                    .offset(y = (-46).dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    initials.ifBlank { "?" },
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 72.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = display
                )
            }
        }
    }
}

// Animated loading placeholder: stacked cards with a sweeping highlight,
// a progress indicator and a status line.
@Composable
private fun DeckSkeleton(statusText: String) {
    // Sweep motion for the highlight on the top card.
    val t = rememberInfiniteTransition(label = "sk")
    // sweep runs linearly from -1 to 2 over 1400 ms and restarts without reversing, so the
    // highlight always moves in one direction.
    val sweep by t.animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "sweep",
    )
    Box(
        Modifier.fillMaxSize().padding(bottom = 178.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Stacked cards, drawn back to front.
        for (i in listOf(2, 1, 0)) {
            // Back to front: the cards at i = 2, 1, 0 are scaled to 0.90, 0.95 and 1.0 and dropped
            // 32, 16 and 0 dp. This mirrors the resting layout of the live stack.
            Box(
                Modifier
                    .fillMaxSize()
                    .scale(1f - i * 0.05f)
                    .offset(y = (i * 16).dp)
                    .alpha(if (i == 0) 1f else 0.5f)
                    .clip(RoundedCornerShape(cardRadius))
                    .background(Ink.surface)
                    .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the front card gets the moving band. Its gradient runs from x = sweep ×
                // 1200 - 400 to x + 800 while sloping 1600 px down, sweeping from far left to far
                // right of the card.
                if (i == 0) {
                    // Top card: a sweeping highlight plus two placeholder bars.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.linearGradient(
                                0f to Color.Transparent,
                                0.5f to Ink.surfaceHi.copy(alpha = 0.85f),
                                1f to Color.Transparent,
                                start = Offset(sweep * 1200f - 400f, 0f),
                                end = Offset(sweep * 1200f + 400f, 1600f),
                            )
                        )
                    )
                    Column(
                        Modifier.align(Alignment.BottomStart).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        Box(Modifier.width(180.dp).height(26.dp).clip(RoundedCornerShape(8.dp)).background(Ink.surfaceHi))
                    Box(Modifier.width(120.dp).height(14.dp).clip(RoundedCornerShape(7.dp)).background(Ink.surfaceHi.copy(alpha = 0.7f)))
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                Modifier.size(26.dp),
                color = Ink.rose, strokeWidth = 2.5.dp,
            )
            Spacer(Modifier.height(14.dp))
            // A blank loading phase from UiState falls back to a fixed message.
            Text(
                statusText.ifBlank { "Getting your deck ready" },
                style = MaterialTheme.typography.labelLarge, color = Ink.text,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "This stays on your phone",
                style = MaterialTheme.typography.bodyMedium, color = Ink.dim,
            )
        }
    }
}

/**
 * A full-height empty card with a layers icon, followed by a 120dp spacer that keeps it clear of
 * the bottom. It reads nothing from its parameters.
 */
@Composable
private fun EmptyState(vm: AppViewModel, s: UiState) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(12.dp))
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(cardRadius)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(cardRadius))
                    .background(Brush.linearGradient(listOf(Ink.surfaceHi.copy(alpha = 0.85f), Ink.surface)))
                    .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius))
                    .padding(horizontal = 28.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(28.dp)).background(Ink.rose.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Layers, contentDescription = null, tint = Ink.rose.copy(alpha = 0.9f), modifier = Modifier.size(34.dp))
                }
                Spacer(Modifier.height(18.dp))
                Text("Your deck is empty", style = MaterialTheme.typography.headlineSmall, color = Ink.text)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Add a few photos below and swipe through them on your own device.",
                    modifier = Modifier.padding(horizontal = 8.dp),
                    style = MaterialTheme.typography.bodyMedium, color = Ink.dim, lineHeight = 19.sp, textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(Modifier.height(120.dp))
    }
}

/** Shown when the deck has no persons or has run out of them. */
@Composable
private fun EmptyDeck(state: UiState, onClick: () -> Unit) {
    // The copy depends on contactCount. Zero says no usable contacts were found. Any other value
    // says all of them have been seen and quotes the count. Refresh calls onClick.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(30.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Glow(Ink.rose.copy(alpha = 0.5f), 130.dp)
            Icon(
                Icons.Rounded.FavoriteBorder,
                contentDescription = null,
                tint = Ink.rose,
                modifier = Modifier.size(64.dp),
            )
        }
        Spacer(Modifier.height(26.dp))
        Text(
            if (state.contactCount == 0) "Nobody here yet" else "That's everyone",
            style = MaterialTheme.typography.headlineMedium,
            color = Ink.text,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (state.contactCount == 0)
                "We read your address book but nothing in it looked like a person to date — " +
                    "no saved names, or only businesses and shortcodes."
            else
                "You've seen all ${state.contactCount} people we could show you. " +
                    "New contacts turn up here on their own.",
            style = MaterialTheme.typography.bodyLarge,
            color = Ink.muted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        GhostButton("Refresh", onClick = onClick, modifier = Modifier.fillMaxWidth(0.6f))
    }
}

/** A clickable modifier without a Material indication. */
private fun Modifier.clickableWithoutIndication(onClick: () -> Unit): Modifier =
    composed {
        // composed gives each use site its own remembered interaction source. A null indication
        // leaves clicks without a ripple.
        val interaction = remember { MutableInteractionSource() }
        clickable(interactionSource = interaction, indication = null, onClick = onClick)
    }

/**
 * Animate the top card off-screen left/right, then report the swipe together with the dwell
 * (time since the card was dealt). Guarded so a second fling can't fire mid-animation.
 */
private fun cardStackFling(
    dealtAt: Long,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    flinging: MutableState<Boolean>,
    screenW: Float,
    offsetX: Animatable<Float, AnimationVector1D>,
    onSwipe: (ContactCard, Boolean, String, Long) -> Unit,
    top: Ranker.Scored,
    right: Boolean,
    method: String,
    velocityX: Float = 0f
) {
    // The guard is the per-card committed state from CardStack. Once any drag, flick or button
    // fling starts, later calls for the same card return at once.
    if (flinging.value) return
    flinging.value = true
    // Dwell is measured when the fling starts, not when the animation ends, so the exit animation
    // adds nothing to it.
    val dwellMs = System.currentTimeMillis() - dealtAt
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch {
        // The target is 1.9 screen widths out, so the tilted card is fully off-screen before
        // onSwipe runs.
        val target = if (right) screenW * 1.9f else -screenW * 1.9f
        // The duration is the leftover distance travelled at the fling speed (clamped), so the
        // card leaves at roughly the finger's velocity; FastOutLinearIn keeps it accelerating.
        val remaining = abs(target - offsetX.value)
        val speed = abs(velocityX).coerceIn(1200f, 9000f)
        // Example on a 1100 px screen: release at 300 px and 1500 px/s leaves 1790 px, which takes
        // 1193 ms and is clamped to 340. At 9000 px/s it takes 199 ms and is used as is. Speeds
        // below 1200 px/s are treated as 1200.
        val durationMs = ((remaining / speed) * 1000).toInt().coerceIn(140, 340)
        offsetX.animateTo(target, tween(durationMs, easing = FastOutLinearInEasing))
        // Runs only after animateTo returns, so the card leaves visibly before the caller learns
        // of the swipe. offsetY is left where the drag put it.
        onSwipe(top.card, right, method, dwellMs)
    }
}

/**
 * Intro overlay for the demo, using the same card frame and bottom padding as the likes teaser.
 * Its button calls onClick, wired to onDismissIntro.
 */
@Composable
private fun DemoIntro(onClick: () -> Unit) {
    val pulse = rememberInfiniteTransition(label = "intro")
    // The glow pulses between alpha 0.35 and 0.7 over 1900 ms each way and is halved again where
    // it is drawn.
    val glow by pulse.animateFloat(
        0.35f, 0.7f,
        infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "introGlow"
    )
    Box(
        Modifier
            .fillMaxSize()
            .padding(bottom = 178.dp)
            .clip(RoundedCornerShape(cardRadius))
            .background(Brush.linearGradient(listOf(Ink.surfaceHi, Ink.surface)))
            .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier.align(Alignment.Center).padding(30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                Glow(Ink.rose.copy(alpha = glow * 0.5f), 200.dp)
                Text("👋", fontSize = 62.sp)
            }
            Spacer(Modifier.height(26.dp))
            Text(
                "Let's begin the demo",
                style = MaterialTheme.typography.headlineMedium,
                color = Ink.text,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Someone already likes you. We'll walk you through it — one swipe, one match, and you'll have seen exactly how 2U works.",
                style = MaterialTheme.typography.bodyLarge,
                color = Ink.muted,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(28.dp))
            // This is the only way out of the intro overlay. Until onClick is called, the intro
            // covers the deck.
            HeatButton("Show me how it works", Modifier.fillMaxWidth(0.85f), onClick = onClick)
        }
    }
}
