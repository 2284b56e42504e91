/*
 * Turns a raw multi-stroke gesture into a comparable shape and scores two shapes by the mean
 * distance between paired points. normalize filters jitter, rejects gestures that fail
 * hasMinimumComplexity, resamples to 64 points split across strokes by length, centers the result,
 * scales it by the larger extent and rotates it by a clamped start-to-end angle. matches
 * normalizes an attempt and applies the tighter runtime threshold. enrollmentMatches compares two
 * already normalized shapes with the looser threshold, and average merges two shapes point by
 * point.
 */
package com.evterio.comm.core.security

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

object PrivacyGestureMatcher {
    private const val TARGET_POINTS = 64
    /**
     * Both thresholds are mean distances in normalized units, where the larger bounding extent of
     * a gesture spans 1.
     */
    private const val ENROLLMENT_THRESHOLD = 0.155f
    private const val RUNTIME_THRESHOLD = 0.105f

    fun normalize(sample: PrivacyGestureSample): NormalizedPrivacyGesture? {
        val strokes = sample.strokes
            .map(::removeJitter)
            .filter { it.size >= 3 }
        // The complexity check runs on unscaled coordinates, so its fixed minimums apply to the
        // input units before any scaling.
        if (!hasMinimumComplexity(strokes)) return null
        val resampled = resample(strokes, TARGET_POINTS)
        val points = resampled.flatten()
        val centerX = points.map { it.x }.average().toFloat()
        val centerY = points.map { it.y }.average().toFloat()
        val width = (points.maxOf { it.x } - points.minOf { it.x })
        val height = (points.maxOf { it.y } - points.minOf { it.y })
        // Dividing by the larger extent keeps the aspect ratio: width 200 and height 100 give
        // scale 200, so x spans 1 and y spans 0.5. The floor of 1 avoids division by zero.
        val scale = max(width, height).coerceAtLeast(1f)

        val centered = resampled.map { stroke ->
            stroke.map { point ->
                PrivacyGesturePoint((point.x - centerX) / scale, (point.y - centerY) / scale)
            }
        }
        // Straighten the start-to-end direction, but only by a limited angle
        val start = centered.first().first()
        val end = centered.last().last()
        // A start-to-end direction of 0.5 radians is only rotated back by 0.31415927, and the
        // remainder stays part of the shape.
        val angle = atan2(end.y - start.y, end.x - start.x)
            .coerceIn(-0.31415927f, 0.31415927f)
        val cosine = cos(-angle)
        val sine = sin(-angle)
        val rotated = centered.map { stroke ->
            stroke.map { point ->
                PrivacyGesturePoint(
                    x = point.x * cosine - point.y * sine,
                    y = point.x * sine + point.y * cosine
                )
            }
        }
        return NormalizedPrivacyGesture(rotated)
    }

    fun enrollmentMatches(first: NormalizedPrivacyGesture, second: NormalizedPrivacyGesture): Boolean =
        distance(first, second) <= ENROLLMENT_THRESHOLD

    fun matches(enrolled: NormalizedPrivacyGesture, attempt: PrivacyGestureSample): Boolean {
        val normalized = normalize(attempt) ?: return false
        return distance(enrolled, normalized) <= RUNTIME_THRESHOLD
    }

    fun average(first: NormalizedPrivacyGesture, second: NormalizedPrivacyGesture): NormalizedPrivacyGesture {
        // Shapes that cannot be paired point by point are not merged, and the first is returned
        // unchanged.
        if (first.strokes.size != second.strokes.size) return first
        val average = first.strokes.zip(second.strokes).map { (a, b) ->
            if (a.size != b.size) return first
            a.zip(b).map { (pa, pb) ->
                PrivacyGesturePoint((pa.x + pb.x) / 2f, (pa.y + pb.y) / 2f)
            }
        }
        return NormalizedPrivacyGesture(average)
    }

    private fun distance(
        first: NormalizedPrivacyGesture,
        second: NormalizedPrivacyGesture
    ): Float {
        // Float.MAX_VALUE fails both thresholds, so different stroke counts or per-stroke point
        // counts never match. Allotments depend on stroke lengths, so equal stroke counts alone do
        // not guarantee equal sizes.
        if (first.strokes.size != second.strokes.size) return Float.MAX_VALUE
        var total = 0f
        var count = 0
        for ((a, b) in first.strokes.zip(second.strokes)) {
            if (a.size != b.size) return Float.MAX_VALUE
            for ((pa, pb) in a.zip(b)) {
                total += hypot((pa.x - pb.x).toDouble(), (pa.y - pb.y).toDouble()).toFloat()
                count++
            }
        }
        if (count == 0) return Float.MAX_VALUE
        // For example, 64 pairs summing to 6.4 give 0.1, which passes the runtime threshold.
        return total / count
    }

    private fun hasMinimumComplexity(
        strokes: List<List<PrivacyGesturePoint>>
    ): Boolean {
        val points = strokes.flatten()
        if (points.size < 18 || strokes.size > 6) return false

        val boundsWidth = points.maxOf { it.x } - points.minOf { it.x }
        val boundsHeight = points.maxOf { it.y } - points.minOf { it.y }
        val diagonal = hypot(boundsWidth.toDouble(), boundsHeight.toDouble()).toFloat()
        val pathLength = strokes.sumOf { stroke ->
            stroke.zipWithNext().sumOf { (a, b) ->
                hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat().toDouble()
            }
        }.toFloat()
        if (diagonal < 72f || pathLength < 120f) return false

        // Total turning angle between consecutive segments
        var directionChanges = 0f
        for (stroke in strokes) {
            for ((one, two) in stroke.zipWithNext().zipWithNext()) {
                val first = atan2(one.second.y - one.first.y, one.second.x - one.first.x)
                val second = atan2(two.second.y - one.second.y, two.second.x - one.second.x)
                var delta = abs(second - first)
                // Folds the turn into the range 0 to π: headings 3.0 and -3.0 differ by 6.0, which
                // becomes about 0.28.
                if (delta.toDouble() > Math.PI) delta = (2 * Math.PI - delta).toFloat()
                directionChanges += delta
            }
        }
        // Only a single stroke must turn at least 0.72 radians in total; gestures with two or more
        // strokes skip this test.
        if (directionChanges < 0.72f && strokes.size < 2) return false

        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        if (maxX - minX < 28f || maxY - minY < 28f) return false

        // A straight stroke has a path length close to its diagonal, so requiring 1.16 times the
        // diagonal rejects it.
        return pathLength / diagonal.coerceAtLeast(1f) >= 1.16f
    }

    private fun removeJitter(points: List<PrivacyGesturePoint>): List<PrivacyGesturePoint> {
        if (points.isEmpty()) return emptyList()
        val output = mutableListOf(points.first())
        for (point in points.drop(1)) {
            val previous = output.last()
            // Distance is measured from the last kept point, so a slow drift of small steps
            // survives once it adds up to 2.
            if (hypot((point.x - previous.x).toDouble(), (point.y - previous.y).toDouble()).toFloat() >= 2f) {
                output += point
            }
        }
        return output
    }

    private fun resample(strokes: List<List<PrivacyGesturePoint>>, target: Int): List<List<PrivacyGesturePoint>> {
        val lengths = strokes.map(::strokeLength)
        val totalLength = lengths.sum().coerceAtLeast(1f)
        // Lengths 300 and 100 give 48 and 16 points. Truncation can leave the sum under the target
        // and the minimum of 3 can push it over, which the loops below correct.
        val allotted = lengths.map { (it / totalLength * target).toInt().coerceAtLeast(3) }.toMutableList()
        // Give extra points to the strokes with the longest length per point
        while (allotted.sum() < target) {
            val index = allotted.indices.maxByOrNull { lengths[it] / allotted[it] } ?: 0
            allotted[index] = allotted[index] + 1
        }
        // Take surplus points from the largest strokes, keeping at least 3 each
        while (allotted.sum() > target) {
            val index = allotted.indices
                .filter { allotted[it] > 3 }
                .maxByOrNull { allotted[it] } ?: break
            allotted[index] = allotted[index] - 1
        }
        return strokes.mapIndexed { index, stroke -> resampleStroke(stroke, allotted[index]) }
    }

    private fun strokeLength(stroke: List<PrivacyGesturePoint>): Float =
        stroke.zipWithNext().sumOf { (a, b) ->
            hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat().toDouble()
        }.toFloat()

    private fun resampleStroke(stroke: List<PrivacyGesturePoint>, count: Int): List<PrivacyGesturePoint> {
        if (stroke.size == 1) return List(count) { stroke.first() }
        val lengths = stroke.zipWithNext().map { (a, b) ->
            hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()
        }
        val total = lengths.sum().coerceAtLeast(1f)
        val output = mutableListOf<PrivacyGesturePoint>()
        for (step in 0 until count) {
            // Targets are evenly spaced arc lengths from 0 to the total: count 4 over length 90
            // gives 0, 30, 60 and 90.
            val target = total * step / (count - 1).coerceAtLeast(1)
            var accumulated = 0f
            var segment = 0
            // The scan stops at the last segment, so targets past the end land there and the ratio
            // clamp holds them at the final point.
            while (segment < lengths.lastIndex && accumulated + lengths[segment] < target) {
                accumulated += lengths[segment]
                segment++
            }
            val a = stroke[segment]
            val b = stroke[(segment + 1).coerceAtMost(stroke.lastIndex)]
            // The 0.001 floor keeps a zero-length segment from dividing by zero.
            val ratio = ((target - accumulated) / lengths[segment].coerceAtLeast(0.001f)).coerceIn(0f, 1f)
            output += PrivacyGesturePoint(
                x = a.x + (b.x - a.x) * ratio,
                y = a.y + (b.y - a.y) * ratio
            )
        }
        return output
    }
}
