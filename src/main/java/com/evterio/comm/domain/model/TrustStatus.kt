package com.evterio.comm.domain.model

/** Device trust lifecycle. */
enum class TrustStatus {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes both.
     */
    Unverified, Pending, Trusted, Blocked, Revoked
}
