/*
 * Shared Compose pieces for the app's screens: an animated backdrop of drifting radial blobs, a
 * gradient wordmark, press-scaling buttons and a chip, a soft radial glow and an uppercase label.
 * The buttons and the chip follow one pattern: a remembered MutableInteractionSource feeds
 * collectIsPressedAsState, whose value drives an animated scale, and the same source goes into
 * clickableWithoutIndication, so the press shows as a shrink instead of a ripple. Colours come
 * from Ink and heatBrush, and press animations use the spec from Motion.spring.
 */
package com.ixletix.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixletix.app.Ink
import com.ixletix.app.heatBrush
import com.ixletix.app.logo

import kotlin.math.cos
import kotlin.math.sin

/**
 * Paints the flat background, then three blobs over it; intensity multiplies each blob's alpha, so
 * 0.5 turns the rose blob's 0.30 into 0.15, and 0 leaves only the flat colour.
 */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier, intensity: Float = 1f) {
    val t = rememberInfiniteTransition(label = "aurora")
    // The two phases loop over 22 s and 31 s, so the blobs drift out of step and the combined
    // pattern rarely repeats.
    val a by t.animateFloat(0f, 1f, infiniteRepeatable(tween(22000, easing = LinearEasing)), label = "a")
    val b by t.animateFloat(0f, 1f, infiniteRepeatable(tween(31000, easing = LinearEasing)), label = "b")
    Canvas(modifier.fillMaxSize()) {
        // The opaque rect is drawn first so the translucent blobs composite over a known colour
        // rather than over whatever lies beneath the canvas.
        drawRect(Ink.bg)
        blob(Ink.rose.copy(alpha = 0.30f * intensity), a, cx = 0.3f, cy = 0.78f)
        blob(Ink.amber.copy(alpha = 0.20f * intensity), b, cx = 0.72f, cy = 0.30f)
        // Passing 1f - a makes cos unchanged and sin negated, so this blob circles in the opposite
        // direction to the rose one at the same speed.
        blob(Color(0xFF7A3BFF).copy(alpha = 0.16f * intensity), 1f - a, cx = 0.2f, cy = 0.15f)
    }
}

/** Draws a soft radial blob whose centre orbits (cx, cy) as [phase] goes from 0 to 1. */
private fun DrawScope.blob(color: Color, phase: Float, cx: Float, cy: Float) {
    // The radius is 85% of the shorter side; on a 1080 by 2400 canvas that gives 918 px.
    val rr = size.minDimension * 0.85f
    // The centre moves on an ellipse: 18% of width sideways, 12% of height vertically. With that
    // canvas, cx 0.3, cy 0.78 and phase 0, the centre is at (518.4, 1872).
    val px = size.width * cx + cos(phase * 2 * Math.PI).toFloat() * (size.width * 0.18f)
    val py = size.height * cy + sin(phase * 2 * Math.PI).toFloat() * (size.height * 0.12f)
    // The gradient reaches transparent exactly at the circle's radius, so the circle's edge never
    // shows.
    drawCircle(Brush.radialGradient(listOf(color, Color.Transparent), Offset(px, py), rr), rr, Offset(px, py))
}

/** The "2U" wordmark, drawn with the heat brush in the logo font. */
@Composable
fun Wordmark(size: Int = 64, modifier: Modifier = Modifier) {
    // Letter spacing tightens in proportion to the size: at 64 it is -0.96 sp.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle(brush = heatBrush)) { append("2U") }
        },
        modifier = modifier,
        fontSize = size.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = logo,
        letterSpacing = (-size * 0.015).sp,
    )
}

@Composable
fun HeatButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The scale is 0.96 while pressed and springs back to 1 on release.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, Motion.spring(), label = "press")
    val haptic = LocalHapticFeedback.current

    // The disabled fill is a gradient of one colour, so both branches yield a Brush for
    // background.
    val fill = if (enabled) heatBrush else Brush.linearGradient(listOf(Ink.surfaceHi, Ink.surfaceHi))
    Box(
        modifier
            .scale(scale)
            .height(58.dp)
            .clip(RoundedCornerShape(19.dp))
            .background(fill)
            .clickableWithoutIndication(interaction, enabled && !loading) {
                // Clicks are blocked while loading as well as when disabled; the haptic fires
                // before the callback runs.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The fixed 58 dp height keeps the button's size when the spinner replaces the label.
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.4f.dp)
        } else {
            Text(text, color = if (enabled) Color.White else Ink.dim, fontSize = 17.sp, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Always enabled and without haptics; the border uses the same 17 dp shape as the clip so the
 * outline follows the corners.
 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, Motion.spring(), label = "press")
    Box(
        modifier.scale(scale).height(52.dp).clip(RoundedCornerShape(17.dp))
            .border(1.dp, Ink.stroke, RoundedCornerShape(17.dp))
            .clickableWithoutIndication(interaction, true, onClick),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Ink.muted, style = MaterialTheme.typography.labelLarge) }
}

@Composable
fun Chip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // Selection swaps the text and surface colours, fading over 220 ms.
    val bg by animateColorAsState(if (selected) Ink.text else Ink.surface, tween(220), label = "chipbg")
    val fg by animateColorAsState(if (selected) Ink.bg else Ink.muted, tween(220), label = "chipfg")
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.94f else 1f, Motion.spring(), label = "chip")
    // Padding sits last, inside the clip, background and click area, so the whole padded chip is
    // coloured and clickable.
    Box(
        modifier
            .scale(scale)
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .border(1.dp, if (selected) Color.Transparent else Ink.stroke, RoundedCornerShape(14.dp))
            .clickableWithoutIndication(interaction, true, onClick)
            .padding(horizontal = 18.dp, vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = fg, style = MaterialTheme.typography.labelLarge) }
}

@Composable
fun Glow(color: Color, size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier.size(size)) {
        // The radius is half the shorter side, so a non-square canvas still gets a round glow.
        val r = this.size.minDimension / 2f
        // Each stop scales the input colour's own alpha, so a half-transparent colour gives 0.425,
        // 0.225 and 0.07 at the stops instead of fixed values.
        drawCircle(Brush.radialGradient(0f to color.copy(alpha = 0.85f * color.alpha), 0.35f to color.copy(alpha = 0.45f * color.alpha), 0.65f to color.copy(alpha = 0.14f * color.alpha), 1f to Color.Transparent, radius = r), r)
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses the root locale, so the label's casing does not vary with device
    // language.
    Text(text.uppercase(), modifier = modifier, color = Ink.dim, style = MaterialTheme.typography.labelSmall)
}

/** Clickable without a visual indication; pressed state is shown through [interaction] instead. */
private fun Modifier.clickableWithoutIndication(
    interaction: MutableInteractionSource, enabled: Boolean, onClick: () -> Unit,
): Modifier = this.clickable(
    interactionSource = interaction, indication = null, enabled = enabled, onClick = onClick,
)
