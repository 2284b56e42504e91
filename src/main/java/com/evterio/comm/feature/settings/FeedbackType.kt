/*
 * Pairs each feedback category's display label with a separate wire value.
 */
package com.evterio.comm.feature.settings

enum class FeedbackType(val label: String, val wire: String) {
    Bug("Bug", "bug"),
    Suggestion("Suggestion", "idea"),
    Other("Feedback", "feedback")
}
