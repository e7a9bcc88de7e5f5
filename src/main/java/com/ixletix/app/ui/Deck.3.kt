package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.ixletix.app.ContactCard
import com.ixletix.app.Ink
import com.ixletix.app.Ranker
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

// The CardStack composable lays out the top three cards, their swipe and drag handling,
// and the action buttons.
@Composable
private fun CardStack(
    list: List<Ranker.Scored>,
    map: Map<String, String>,
    onSwipe: (ContactCard, Boolean, String, Long) -> Unit,
    onUndo: () -> Unit,
    canUndo: Boolean,
) {
    val top3 = list.take(3)
    // An empty list renders nothing, including the action buttons.
    val top = top3.firstOrNull() ?: return
    val density = LocalDensity.current
    val width = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }
    val thPx = width.times(0.26f)
    val haptic = LocalHapticFeedback.current

    // The drag offsets, shownAt, committed and armed are keyed on the top card's hash. When a new
    // card reaches the top, it starts at zero offset with a fresh shownAt and committed set to
    // false.
    val offsetX = remember(top.card.hash) { Animatable(0f) }
    val offsetY = remember(top.card.hash) { Animatable(0f) }
    val shownAt = remember(top.card.hash) { System.currentTimeMillis() }
    val scope = rememberCoroutineScope()
    val committed = remember(top.card.hash) { mutableStateOf(false) }
    val armed = remember(top.card.hash) { mutableIntStateOf(0) }

    // This is drag progress as a fraction of the threshold, clamped to -1..1. For example, a 1080
    // px wide screen gives thPx 280.8, so an offset of 140 px gives t of about 0.5.
    val t = (offsetX.value / thPx).coerceIn(-1f, 1f)
    LaunchedEffect(t) {
        val side = when {
            t > 0.999f -> 1
            t < -0.999f -> -1
            else -> 0
        }
        // The haptic fires once on entering a side. Dropping back below the threshold resets armed
        // to 0, so crossing again fires again.
        if (side != armed.intValue && side != 0) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        armed.intValue = side
    }

    Box(Modifier.fillMaxSize().padding(bottom = 178.dp), contentAlignment = Alignment.Center) {
        val behind = top3.drop(1)
        // The deepest card is drawn first so nearer cards paint over it. With two cards behind, ri
        // 0 is depth 2 and ri 1 is depth 1.
        behind.reversed().forEachIndexed { ri, scored ->
            val depth = behind.size - ri
            val nudge = kotlin.math.abs(t) * 0.05f
            val behindDp = with(density) { (16 * depth).dp.toPx() }
            val decay = abs(t) * with(density) { 16.dp.toPx() }
            // The next card rises from 16 dp toward 0 as the drag nears the threshold.
            val yBase = behindDp - (if (depth == 1) decay else 0f)
            val why = map[scored.card.hash]
            SwipeCard(
                scored, 0f, why,
                Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The next card grows from 0.95 toward 1.0 as |t| reaches 1. The third
                        // card stays at 0.90.
                        val s = 1f - depth * 0.05f + (if (depth == 1) nudge else 0f)
                        scaleX = s
                        scaleY = s
                        translationY = yBase
                        alpha = if (depth == 1) 0.75f + 0.25f * kotlin.math.abs(t) else 0.55f
                    },
            )
        }

        val why = map[top.card.hash]
        SwipeCard(
            top, t, why,
            Modifier
                .fillMaxSize()
                .offset { IntOffset(offsetX.value.roundToInt(), offsetY.value.roundToInt()) }
                .graphicsLayer {
                    rotationZ = t * 12f
                    // The pivot sits 1.8 heights down, so the tilt swings the card along a wide
                    // arc.
                    transformOrigin = TransformOrigin(0.5f, 1.8f)
                }
                .pointerInput(top.card.hash) {
                    val tracker = VelocityTracker()
                    detectDragGestures(
                        onDragStart = { tracker.resetTracking() },
                        onDragEnd = {
                            val vx = tracker.calculateVelocity().x
                            val flicked = kotlin.math.abs(vx) > 850f
                            val past = kotlin.math.abs(offsetX.value) > thPx
                            val right = if (past) offsetX.value > 0 else vx > 0
                            // A flick against the drag's direction is a slip, not a gesture.
                            val slip = !past && flicked &&
                                offsetX.value != 0f && (vx > 0) != (offsetX.value > 0)
                            if (past || (flicked && !slip)) {
                                cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, right, if (flicked && !past) "flick" else "drag", vx)
                            } else {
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
                                offsetX.snapTo(offsetX.value + drag.x)
                                // Vertical movement is damped to 35% of the finger's travel.
                                offsetY.snapTo(offsetY.value + drag.y * 0.35f)
                            }
                        },
                    )
                },
        )
    }

    // Dismiss, undo and like actions in a centred row near the bottom edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(Modifier.padding(bottom = 92.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(96.dp), contentAlignment = Alignment.Center) {
                // The button highlights once the drag is past 35% of the threshold toward its
                // side.
                RoundAction(Icons.Rounded.Close, Ink.danger, 62.dp, t < -0.35f) {
                    // A velocity of -2600 marks the button path as a hard left swipe, far past the
                    // 850 flick limit.
                    cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, false, "button", -2600f)
                }
            }
            Box(Modifier.width(72.dp), contentAlignment = Alignment.Center) { UndoAction(canUndo, onUndo) }
            Box(Modifier.width(96.dp), contentAlignment = Alignment.Center) {
                RoundAction(Icons.Rounded.Favorite, Ink.rose, 74.dp, t > 0.35f, true) {
                    cardStackFling(shownAt, haptic, scope, committed, width, offsetX, onSwipe, top, true, "button", 2600f)
                }
            }
        }
    }
}
