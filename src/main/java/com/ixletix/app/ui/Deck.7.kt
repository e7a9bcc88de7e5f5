package com.ixletix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixletix.app.display
import java.util.Locale

// A rotated, bordered label that fades and grows in with progress; hidden while progress is tiny.
@Composable
private fun BoxScope.Stamp(text: String, color: Color, alignment: Alignment, rotation: Float, progress: Float) {
    // Below this threshold the stamp would be nearly invisible, so nothing is drawn.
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
    // Blank pieces are dropped so that repeated spaces never reach first() on an empty string,
    // which would throw. For example, "ada  lovelace king" gives "AL". Locale.ROOT keeps the
    // result the same whatever the device locale is.
    val initials = name.trim().split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().toString().uppercase(Locale.ROOT) }
    val palette = PALETTE
    // Keeps the index non-negative for negative hash codes.
    val (top, bottom) = palette[(name.hashCode() % palette.size + palette.size) % palette.size]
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
