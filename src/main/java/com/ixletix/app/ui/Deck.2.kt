package com.ixletix.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixletix.app.Ink
import com.ixletix.app.UiState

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
            Text("${state.deck.size} left", style = MaterialTheme.typography.labelLarge, color = Ink.text)
            // Any count of zero or below shows the contacts wording instead.
            Text(
                if (state.onAppCount > 0) "${state.onAppCount} of them are on 2U" else "from your contacts",
                style = MaterialTheme.typography.bodyMedium, color = Ink.dim,
            )
        }
        // Takes all leftover width, so the chip stays at the right edge despite Start arrangement.
        Spacer(Modifier.weight(1f))
        SwipesChip(state.ent.remaining)
    }
}

/**
 * Draws the count as a pill (50 percent corners); clip comes before background so the rose fill
 * keeps the rounded shape, and padding comes last so it sits inside the border.
 */
@Composable
private fun SwipesChip(swipes: Int) {
    // Negative counts get the same exhausted style as zero.
    val zero = swipes <= 0
    val transition = rememberInfiniteTransition(label = "chip")
    // Each leg lasts 560 ms, so with Reverse one fade down to 0.35 and back takes 1120 ms; the
    // pulse keeps running at any count and only shows once alpha reads it.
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
