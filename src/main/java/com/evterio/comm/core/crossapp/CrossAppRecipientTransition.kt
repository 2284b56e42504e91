/*
 * Names the five transitions a recipient may apply to an event.
 */
package com.evterio.comm.core.crossapp

enum class CrossAppRecipientTransition {
    DISMISSED,
    OPENED,
    READ,
    ACKNOWLEDGED,
    CLEAR_FOR_ME,
}
