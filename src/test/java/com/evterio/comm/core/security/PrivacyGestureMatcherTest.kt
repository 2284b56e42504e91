/*
 * Checks that PrivacyGestureMatcher reduces a drawn sample to a template with normalize and then
 * compares by outline, so the same shape matches wherever and at whatever size it is drawn. A
 * different outline, a different split into strokes, or a trivial gesture does not match. Each
 * case builds its input with stroke, which spreads points every few pixels along a polyline
 * through given corners, and sample, which wraps one or more strokes into a PrivacyGestureSample.
 * A template from normalize is then checked with matches, or with enrollmentMatches and average
 * while enrolling.
 */
package com.evterio.comm.core.security

import kotlin.math.hypot
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The privacy gesture has to be the enrolled shape, wherever and however large it is drawn. */
class PrivacyGestureMatcherTest {
    /**
     * Both shapes visit the same four corners of a 200-unit square, only in a different order, so
     * nothing but stroke order and direction tells them apart.
     */
    private val zShape = listOf(0f to 0f, 200f to 0f, 0f to 200f, 200f to 200f)
    private val nShape = listOf(0f to 200f, 0f to 0f, 200f to 200f, 200f to 0f)

    @Test
    fun sameShapeMatchesAtAnyPositionAndSize() {
        val enrolled = requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(zShape))))
        // At scale 0.6 with offset (300, 500), the Z fills a 120-unit box spanning 300..420 by
        // 500..620, and it must still match the template drawn at full size.
        assertTrue(PrivacyGestureMatcher.matches(enrolled, sample(stroke(zShape, scale = 0.6f, dx = 300f, dy = 500f))))
        assertTrue(PrivacyGestureMatcher.matches(enrolled, sample(stroke(zShape, scale = 1.7f, dx = -40f))))
    }

    @Test
    fun otherShapesAndStrokeCountsDoNotMatch() {
        val enrolled = requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(zShape))))
        assertFalse(PrivacyGestureMatcher.matches(enrolled, sample(stroke(nShape))))
        // The same outline drawn in two strokes is a valid gesture, but a different one.
        val twoStrokes = sample(stroke(zShape.take(3)), stroke(zShape.drop(2)))
        // take(3) and drop(2) share the corner (0, 200), so the two strokes trace the whole Z and
        // meet at that corner.
        assertNotNull(PrivacyGestureMatcher.normalize(twoStrokes))
        assertFalse(PrivacyGestureMatcher.matches(enrolled, twoStrokes))
    }

    @Test
    fun trivialGesturesAreRefused() {
        // A straight swipe, a tap-sized scribble and a stroke with too few points.
        assertNull(PrivacyGestureMatcher.normalize(sample(stroke(listOf(0f to 0f, 300f to 300f)))))
        // Scale 0.1 shrinks the Z to a 20-unit box.
        assertNull(PrivacyGestureMatcher.normalize(sample(stroke(zShape, scale = 0.1f))))
        // A single stroke made of the four bare corners, without the in-between points that
        // stroke() adds.
        assertNull(PrivacyGestureMatcher.normalize(sample(zShape.map { PrivacyGesturePoint(it.first, it.second) })))

        val enrolled = requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(zShape))))
        // A gesture that normalize refuses makes matches return false against a valid template.
        assertFalse(PrivacyGestureMatcher.matches(enrolled, sample(stroke(listOf(0f to 0f, 300f to 300f)))))
    }

    @Test
    fun enrollmentSamplesAgreeAndTheirAverageAcceptsALaterAttempt() {
        // Each corner is off the Z corner by at most 8 units, for example (196, 7) against (200,
        // 0).
        val wobbly = listOf(8f to -6f, 196f to 7f, -5f to 192f, 206f to 203f)
        val first = requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(zShape))))
        val second = requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(wobbly))))
        assertTrue(PrivacyGestureMatcher.enrollmentMatches(first, second))
        assertFalse(PrivacyGestureMatcher.enrollmentMatches(first, requireNotNull(PrivacyGestureMatcher.normalize(sample(stroke(nShape))))))

        // The average of the two enrollment samples becomes the template that the later 0.8-scale,
        // shifted attempt is compared with.
        val enrolled = PrivacyGestureMatcher.average(first, second)
        assertTrue(PrivacyGestureMatcher.matches(enrolled, sample(stroke(zShape, scale = 0.8f, dx = 50f, dy = 50f))))
    }

    private fun sample(vararg strokes: List<PrivacyGesturePoint>) = PrivacyGestureSample(strokes.toList())

    // Touch points every few pixels along the polyline through the given corners, as a finger
    // would report them.
    private fun stroke(corners: List<Pair<Float, Float>>, scale: Float = 1f, dx: Float = 0f, dy: Float = 0f): List<PrivacyGesturePoint> {
        val points = mutableListOf<PrivacyGesturePoint>()
        corners.zipWithNext().forEach { (a, b) ->
            val steps = (hypot(b.first - a.first, b.second - a.second) * scale / 5f).toInt().coerceAtLeast(1)
            for (i in 0 until steps) {
                // t runs from 0 up to but not including 1, so each segment leaves out its end
                // corner and the next segment starts from it.
                val t = i.toFloat() / steps
                points += PrivacyGesturePoint(
                    dx + scale * (a.first + (b.first - a.first) * t),
                    dy + scale * (a.second + (b.second - a.second) * t),
                )
            }
        }
        // The last corner is added on its own, because no segment emits its end point.
        val last = corners.last()
        points += PrivacyGesturePoint(dx + scale * last.first, dy + scale * last.second)
        return points
    }
}
