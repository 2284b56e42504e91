/*
 * Two reveal methods whose labels, Standard and Alternate, differ from their entry names.
 */
package com.evterio.comm.domain.model

enum class PrivacyRevealMethod(val label: String) {
    SecureGate("Standard"),
    AlternateGate("Alternate"),
}
