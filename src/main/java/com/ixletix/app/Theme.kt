package com.ixletix.app

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// The "heat" of Ink: rose into amber.
val heatBrush: Brush = Brush.linearGradient(listOf(Ink.rose, Ink.amber))

val logo: FontFamily = FontFamily(Font(R.font.logo))
val display: FontFamily = FontFamily(Font(R.font.display))

val cardRadius: Dp = 28.dp
