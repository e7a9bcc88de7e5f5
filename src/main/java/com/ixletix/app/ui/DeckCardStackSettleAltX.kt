package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs the X offset back to 0 with Motion.spring(). */
internal suspend fun deckCardStackSettleAltX(offsetX: Animatable<Float, AnimationVector1D>) {
  // Same spring as deckCardStackSettleX; suspends until the card comes to rest.
  offsetX.animateTo(0f, Motion.spring())
}
