package de.aldevo.duckdo.mobile.core

import kotlin.math.roundToInt

/**
 * Die Zoom-Stufen als reine Mathematik (0.7–3.0×).
 */
object ZoomSteps {
  /**
   * The list must stay in ascending order, because larger and smaller pick the first or last step
   * past the current value.
   */
  val steps = listOf(0.7f, 0.8f, 0.9f, 1.0f, 1.15f, 1.3f, 1.5f, 1.75f, 2.0f, 2.5f, 3.0f)
  /**
   * Tolerance so a value within 0.001 of a step counts as that step; larger(1.0005f) gives 1.15,
   * not 1.0.
   */
  private const val eps = 0.001f
  val min: Float get() = steps.first()
  val max: Float get() = steps.last()

  /** Nächsthöhere Stufe über [current] — klemmt an der oberen Grenze. */
  fun larger(current: Float): Float = steps.firstOrNull { it > current + eps } ?: max

  /** Nächstniedrigere Stufe unter [current] — klemmt an der unteren Grenze. */
  fun smaller(current: Float): Float = steps.lastOrNull { it < current - eps } ?: min

  fun canGrow(current: Float): Boolean = current < max - eps
  fun canShrink(current: Float): Boolean = current > min + eps

  /** Anzeige als Prozentwert: "100 %". */
  fun label(current: Float): String = "${(current * 100).roundToInt()} %"
}
