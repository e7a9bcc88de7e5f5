package com.ixletix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Moves the card by the drag; vertical movement is damped and clamped. */
internal suspend fun deckCardStackDragUpdate(
  offsetX: Animatable<Float, AnimationVector1D>,
  drag: Offset,
  offsetY: Animatable<Float, AnimationVector1D>,
) {
  // X follows the drag one to one, unclamped.
  offsetX.snapTo(offsetX.value + drag.x)
  // A drag of 100 moves Y by 40; Y stays within ±260.
  offsetY.snapTo(
    (offsetY.value + drag.y * 0.4f)
      .coerceIn(-260f, 260f)
  )
}
