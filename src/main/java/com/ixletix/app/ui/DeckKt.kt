package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixletix.app.ContactCard
import com.ixletix.app.Ink
import com.ixletix.app.Ranker
import com.ixletix.app.cardRadius
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

private fun isFlinging(state: MutableState<Boolean>): Boolean = state.value
private fun setFlinging(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun cardStackIndex(state: MutableIntState): Int = state.intValue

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
    topResult: Ranker.Scored,
    right: Boolean,
    method: String,
    velocityX: Float = 0f
) {
    // Checked and set before the coroutine starts, so a second call in the same frame returns here
    // instead of launching a competing animation.
    if (isFlinging(flinging)) return
    setFlinging(flinging, true)
    // Dwell is measured when the fling starts, so the fly-off animation time is not counted.
    val dwellMs = System.currentTimeMillis() - dealtAt
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    scope.launch {
        // Aiming for 1.9 screen widths sends the card past the edge from any start offset. For
        // example, with screenW 1080 the target is ±2052.
        val target = if (right) screenW * 1.9f else -screenW * 1.9f
        // The duration is the leftover distance travelled at the fling speed (clamped), so the
        // card leaves at roughly the finger's velocity; FastOutLinearIn keeps it accelerating.
        val remaining = abs(target - offsetX.value)
        // A tap or button swipe passes the default velocity 0, which is floored to 1200 px/s.
        val speed = abs(velocityX).coerceIn(1200f, 9000f)
        // Example: starting at offset 0 toward 2052 at 1200 px/s gives 1710 ms, clamped to 340. At
        // 9000 px/s it gives 228 ms.
        val durationMs = ((remaining / speed) * 1000).toInt().coerceIn(140, 340)
        offsetX.animateTo(target, tween(durationMs, easing = FastOutLinearInEasing))
        // This is reported only after animateTo returns. If the scope is cancelled mid-animation,
        // onSwipe is never called.
        onSwipe(topResult.card, right, method, dwellMs)
    }
}

@Composable
private fun DemoIntro(onClick: () -> Unit) {
    val pulse = rememberInfiniteTransition(label = "intro")
    // The glow oscillates between 0.35 and 0.7, so the halo alpha below ranges from 0.175 to 0.35.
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
            HeatButton("Show me how it works", Modifier.fillMaxWidth(0.85f), onClick = onClick)
        }
    }
}
