package com.ixletix.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * ── Motion ────────────────────────────────────────────────────────────────────
 * Shared animation primitives.
 *
 * All springs are slightly under-damped (0.72–0.9) for a little bounce.
 */
object Motion {
  /** The signature "alive" spring. */
  fun <T> spring(): SpringSpec<T> = spring<T>(dampingRatio = 0.72f, stiffness = 380f)

  /** Gentle spring: more damped and less stiff. */
  fun <T> softSpring(): SpringSpec<T> = spring<T>(dampingRatio = 0.90f, stiffness = 200f)

  /** Quick: short fast-out-slow-in tween. */
  val quick: FiniteAnimationSpec<Float> = tween(
    durationMillis = 200,
    easing = FastOutSlowInEasing,
  )

  /** Enter: longer tween with a spring-like out curve. */
  val enter: FiniteAnimationSpec<Float> = tween(
    durationMillis = 420,
    easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f), // spring-out curve
  )
}
