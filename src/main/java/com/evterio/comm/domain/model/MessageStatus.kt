/*
 * Lists the values that a message's status field can take.
 */
package com.evterio.comm.domain.model

enum class MessageStatus {
    Draft,
    Queued,
    Sent,
    Delivered,
    Read,
    Carried,
    Burned,
    Failed,
}
