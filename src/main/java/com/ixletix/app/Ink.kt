/*
 * Holds one dark palette as fixed Compose colors, grouped into surfaces, text shades and accents,
 * which callers read as shared constants through the Ink object.
 */
package com.ixletix.app

import androidx.compose.ui.graphics.Color

// "Ink" theme: a single dark palette.
object Ink {
    // Surfaces.
    val bg = Color(0xFF0B0A0F)
    val bgLift = Color(0xFF13111B)
    val surface = Color(0xFF17151F)
    val surfaceHi = Color(0xFF221E2E)
    val stroke = Color(0xFF2C2739)

    // Text.
    val text = Color(0xFFF7F4FB)
    val muted = Color(0xFF9A93AB)
    val dim = Color(0xFF6A6379)

    // Accents.
    val rose = Color(0xFFFF3D68)
    val amber = Color(0xFFFFA13A)
    val mint = Color(0xFF3FD6A0)
    val danger = Color(0xFFFF5A5A)
}
