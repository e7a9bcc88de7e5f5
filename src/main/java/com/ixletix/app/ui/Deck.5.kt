package com.ixletix.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Undo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixletix.app.Ink
import com.ixletix.app.heatBrush

@Composable
private fun UndoAction(enabled: Boolean, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    // When disabled, the button fades to 0.32 rather than being removed, so it keeps its 48dp
    // slot.
    val alpha = animateFloatAsState(if (enabled) 1f else 0.32f, Motion.quick, label = "undo")
    Box(
        modifier = Modifier
            .size(48.dp)
            .alpha(alpha.value)
            .clip(CircleShape)
            .background(Ink.surfaceHi)
            .border(1.dp, Ink.stroke, CircleShape)
            .androidClick(remember(enabled, haptic, onClick) {
                {
                    // The click handler stays attached while disabled, so this check turns a tap
                    // into a no-op with no haptic. The remember keys rebuild the lambda when
                    // enabled changes, so it never acts on an old value.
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

@Composable
private fun RoundAction(
    icon: ImageVector,
    tint: Color,
    size: Dp,
    filled: Boolean,
    primary: Boolean = false,
    onClick: () -> Unit,
) {
    val press = animateFloatAsState(if (filled) 1.14f else 1f, Motion.spring(), label = "act")
    val glow = animateFloatAsState(if (filled) 0.50f else 0f, tween(180), label = "glow")
    // Two equal stops give a solid fill, typed as a Brush so it matches heatBrush.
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
                // Nothing is drawn once the glow has faded to almost zero.
                if (a > 0.01f) {
                    // With a 56dp button, r is about 53dp, nearly twice the button's 28dp radius.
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
            .androidClick(onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 42% of the button, about 23.5dp for a 56dp button.
        Icon(icon, contentDescription = null, tint = if (primary) Color.White else tint, modifier = Modifier.size(size * 0.42f))
    }
}
