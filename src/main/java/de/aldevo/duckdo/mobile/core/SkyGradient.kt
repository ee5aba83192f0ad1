package de.aldevo.duckdo.mobile.core

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.sin

/**
 * Sky-gradient color math. Pure: pass the hour as a `Float` (0..24, e.g. 14.5)
 * and a device-local tz; no Android types here.
 */
object SkyGradient {
    /** Flat RGB in 0..1. */
    data class RGB(val r: Float, val g: Float, val b: Float)

    private class Keyframe(val hour: Float, val top: RGB, val bottom: RGB)

    /**
     * Hours must ascend for the pair scan in colors; the 0 and 24 frames match, so the day wraps
     * without a jump.
     */
    private val keyframes = listOf(
        Keyframe(0f,    RGB(0.05f, 0.08f, 0.20f), RGB(0.11f, 0.15f, 0.30f)),
        Keyframe(5f,    RGB(0.16f, 0.17f, 0.36f), RGB(0.72f, 0.36f, 0.28f)),
        Keyframe(7f,    RGB(0.85f, 0.44f, 0.25f), RGB(0.93f, 0.63f, 0.38f)),
        Keyframe(10f,   RGB(0.25f, 0.56f, 0.88f), RGB(0.50f, 0.72f, 0.94f)),
        Keyframe(13f,   RGB(0.18f, 0.50f, 0.85f), RGB(0.44f, 0.69f, 0.93f)),
        Keyframe(17f,   RGB(0.88f, 0.56f, 0.24f), RGB(0.94f, 0.71f, 0.42f)),
        Keyframe(19f,   RGB(0.79f, 0.33f, 0.23f), RGB(0.36f, 0.23f, 0.48f)),
        Keyframe(21f,   RGB(0.10f, 0.13f, 0.26f), RGB(0.22f, 0.18f, 0.38f)),
        Keyframe(24f,   RGB(0.05f, 0.08f, 0.20f), RGB(0.11f, 0.15f, 0.30f)),
    )

    /** Fixed star positions as (x, y) fractions in 0..1 across the key area. */
    val stars: List<Pair<Float, Float>> = listOf(
        0.60f to 0.18f, 0.71f to 0.32f, 0.80f to 0.14f, 0.88f to 0.40f,
        0.67f to 0.58f, 0.94f to 0.26f, 0.76f to 0.66f, 0.84f to 0.78f, 0.57f to 0.74f,
    )

    /** Hour-of-day (fractional) from a wall-clock instant in `zone`. */
    fun hourOf(epochMillis: Long, zone: TimeZone = TimeZone.getDefault()): Float {
        val c = Calendar.getInstance(zone).apply { timeInMillis = epochMillis }
        /**
         * Seconds are dropped; 14:30 gives 14.5, always within 0 until 24.
         */
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f
    }

    /**
     * Interpolated (top, bottom) RGB pair for [hour], linearly interpolated
     * between the two keyframes surrounding it.
     */
    fun colors(hour: Float): Pair<RGB, RGB> {
        var a = keyframes.first()
        // Kept for hours outside 0..24, where no pair matches; t then clamps to the 0 or 24 frame,
        // which share colors.
        var b = keyframes.last()
        for (i in 0 until keyframes.size - 1) {
            if (hour >= keyframes[i].hour && hour <= keyframes[i + 1].hour) {
                a = keyframes[i]
                b = keyframes[i + 1]
                break
            }
        }
        // Avoids division by zero if two frames ever share an hour.
        val span = maxOf(b.hour - a.hour, 0.001f)
        // Hour 6 between the 5 and 7 frames gives t = 0.5.
        val t = ((hour - a.hour) / span).coerceIn(0f, 1f)
        return mix(a.top, b.top, t) to mix(a.bottom, b.bottom, t)
    }

    /**
     * Sun position as (x, y) NDC-style fractions in 0..1 across the key area
     * (rise 6:00, set 19:00, arc over the top). Returns null outside daylight.
     */
    fun sunPosition(hour: Float): Pair<Float, Float>? {
        val rise = 6f
        val set = 19f
        if (hour < rise || hour > set) return null
        val p = (hour - rise) / (set - rise)
        val x = 0.08f + p * 0.84f
        // The sine is zero at rise and set (y 0.95) and peaks at p 0.5, 12:30, giving y 0.10; x
        // runs 0.08 to 0.92.
        val y = 0.95f - 0.85f * sin(p * Math.PI).toFloat()
        return x to y
    }

    private fun mix(a: RGB, b: RGB, t: Float) = RGB(
        a.r + (b.r - a.r) * t,
        a.g + (b.g - a.g) * t,
        a.b + (b.b - a.b) * t,
    )
}
