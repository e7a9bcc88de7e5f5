package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the Y offset back to 0 with Motion.spring(). */
internal suspend fun deckCardStackSettleY(offsetY: Animatable<Float, AnimationVector1D>) {
  // Starting this cancels any animation still running on offsetY.
  offsetY.animateTo(0f, Motion.spring())
}
