package com.ixletix.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixletix.app.Ink
import com.ixletix.app.cardRadius

// Animated loading placeholder: stacked cards with a sweeping highlight,
// a progress indicator and a status line.
@Composable
private fun DeckSkeleton(statusText: String) {
    // Sweep motion for the highlight on the top card.
    val t = rememberInfiniteTransition(label = "sk")
    // Runs linearly from -1 to 2 every 1400 ms, then restarts. At -1 the gradient spans x -1600 to
    // -800 px, and at 2 it spans 2000 to 2800 px, so the highlight band begins and ends off to the
    // side instead of popping in.
    val sweep by t.animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing)),
        label = "sweep",
    )
    // The 178 dp bottom padding keeps the stack clear of the bottom of the screen.
    Box(
        Modifier.fillMaxSize().padding(bottom = 178.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Stacked cards, drawn back to front.
        for (i in listOf(2, 1, 0)) {
            // The list order 2, 1, 0 draws the top card last, so it covers the others. At i = 2 a
            // card scales to 0.9, drops 32 dp and is half transparent. Clip comes before
            // background so the fill gets the rounded corners.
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
                // Only the front card carries the highlight and placeholder bars; the cards behind
                // stay plain.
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
        // Declared after the cards, so it draws above the whole stack and sits in the centre.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(
                Modifier.size(26.dp),
                color = Ink.rose, strokeWidth = 2.5.dp,
            )
            Spacer(Modifier.height(14.dp))
            // An empty or whitespace-only status falls back to the default message.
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

@Composable
private fun EmptyState(vm: AppViewModel, s: UiState) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives this box all the height left between the 12 dp top spacer and the 120
        // dp bottom spacer.
        Box(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(cardRadius)),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .clip(RoundedCornerShape(cardRadius))
                    .background(Brush.linearGradient(listOf(InkSoft.copy(alpha = 0.85f), Ink.surface)))
                    .border(1.dp, Ink.stroke, RoundedCornerShape(cardRadius))
                    .padding(horizontal = 28.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon has no content description, so accessibility services skip it; the
                // heading below carries the meaning.
                Box(Modifier.size(84.dp).clip(RoundedCornerShape(28.dp)).background(Rose.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
                    Icon(TwouIcons.Layers, contentDescription = null, tint = Rose.copy(alpha = 0.9f), modifier = Modifier.size(34.dp))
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
        // Reserves 120 dp at the bottom, so the card always ends that far above the bottom edge.
        Spacer(Modifier.height(120.dp))
    }
}
