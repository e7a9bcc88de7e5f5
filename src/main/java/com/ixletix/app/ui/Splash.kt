/*
 * Shows a launch screen that animates a wordmark and tagline in, then calls onDone. One flag,
 * flipped by a timed coroutine, drives four float animations that set the background intensity,
 * the logo's scale and opacity, and the tagline's opacity and offset.
 */
package com.ixletix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.ixletix.app.Ink
import kotlinx.coroutines.delay

/** Launcher: aurora plus a springy logo lock-up. Auto-advances. */
@Composable
fun Splash(onDone: () -> Unit) {
    // two-phase reveal: hidden -> shown -> out
    var go by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition. The 60 ms wait lets a first frame
    // draw at the hidden values before the flag flips, and onDone fires about 1210 ms after start.
    LaunchedEffect(Unit) {
        delay(60)
        go = true
        delay(1150)
        onDone()
    }

    // A damping ratio below 1 makes the logo overshoot past full size before settling.
    val logoScale by animateFloatAsState(
        targetValue = if (go) 1f else 0.78f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 200f),
        label = "logo"
    )
    val logoAlpha by animateFloatAsState(
        targetValue = if (go) 1f else 0f,
        animationSpec = tween(500), label = "fade"
    )
    // Starts 260 ms after the flag flips and ends at 960 ms, before onDone at 1150 ms.
    val tagAlpha by animateFloatAsState(
        targetValue = if (go) 1f else 0f,
        animationSpec = tween(700, delayMillis = 260), label = "tag"
    )
    // Shares the tagline fade's timing, so it drops 14 dp back to zero while fading in.
    val tagLift by animateFloatAsState(
        targetValue = if (go) 0f else 14f,
        animationSpec = tween(700, delayMillis = 260), label = "lift"
    )

    Box(modifier = Modifier.fillMaxSize().background(Ink.bg), contentAlignment = Alignment.Center) {
        // Follows the logo fade and peaks at 0.7 when the logo is fully opaque.
        AuroraBackground(intensity = logoAlpha * 0.7f)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Wordmark(size = 92, modifier = Modifier.scale(logoScale).alpha(logoAlpha))
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "only people you know",
                style = MaterialTheme.typography.bodyLarge,
                color = Ink.muted,
                modifier = Modifier.alpha(tagAlpha).offset(y = tagLift.dp)
            )
        }
    }
}
