package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the X offset back to 0 with Motion.spring(). */
internal suspend fun deckCardStackSettleX(offsetX: Animatable<Float, AnimationVector1D>) {
  // Suspends until settled; damping 0.72 lets it overshoot 0 briefly.
  offsetX.animateTo(0f, Motion.spring())
}
