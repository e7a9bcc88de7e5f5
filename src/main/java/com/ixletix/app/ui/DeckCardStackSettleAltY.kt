package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the Y offset back to 0 with Motion.spring(). */
internal suspend fun deckCardStackSettleAltY(offsetY: Animatable<Float, AnimationVector1D>) {
  // At damping 0.72 the offset may pass 0 before resting.
  offsetY.animateTo(0f, Motion.spring())
}
