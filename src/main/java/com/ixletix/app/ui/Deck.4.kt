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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixletix.app.Ink
import com.ixletix.app.cardRadius
import com.ixletix.app.display

// Teaser card telling the user how many people like them, with a pulsing glow
// behind a blurred avatar.
@Composable
private fun LikesTeaser(count: Int, onStart: () -> Unit) {
    val shimmer = rememberInfiniteTransition(label = "teaser")
    // Fades between 0.35 and 0.75 over 1700 ms each way, then reverses, so the glow never fully
    // disappears or becomes fully opaque.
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
                // Box stacks children in order, so the glow is drawn first and sits behind the
                // avatar. At 210dp it extends 30dp past each side of the 150dp circle.
                Glow(Ink.rose.copy(alpha = alpha * 0.5f), 210.dp)
                // Unbounded lets the blur spread past the circle's edge instead of being cut off
                // at it. Compose applies blur only on Android 12 and later; older devices show the
                // avatar unblurred.
                Box(
                    Modifier.size(150.dp).clip(CircleShape).background(Ink.surfaceHi)
                        .blur(18.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.Person, null, Modifier.size(96.dp), tint = Ink.rose.copy(alpha = 0.55f))
                }
                // This sits outside the blurred Box and is drawn last, so the "?" stays sharp on
                // top of the blurred avatar.
                Text("?", color = Ink.text.copy(alpha = 0.85f), fontSize = 54.sp, fontWeight = FontWeight.ExtraBold, fontFamily = display)
            }
            Spacer(Modifier.height(26.dp))
            // Only a count of exactly 1 gets the singular wording; any other value, including 0,
            // reads "N people like you".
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
                // Two bars of 70dp and 46dp with an 8dp gap make the row 124dp wide.
                listOf(70.dp, 46.dp).forEach { w ->
                    Box(
                        Modifier.width(w).height(14.dp).clip(RoundedCornerShape(7.dp))
                            .background(Ink.text.copy(alpha = 0.18f))
                            .blur(5.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                    )
                }
            }

            Spacer(Modifier.height(28.dp))
            HeatButton("Start swiping", Modifier.fillMaxWidth(0.8f), onClick = onStart)
        }
    }
}
