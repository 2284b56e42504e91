/*
 * Four panic gesture options, each paired with a readable label for display.
 */
package com.evterio.comm.domain.model

enum class PanicGesture(val label: String) {
    TwoFingerSwipeUp("Two-finger swipe up"),
    TwoFingerSwipeDown("Two-finger swipe down"),
    TripleTap("Triple tap message area"),
    Custom("Custom gesture"),
}
