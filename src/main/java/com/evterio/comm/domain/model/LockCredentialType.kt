/*
 * Lists the two credential kinds that a lock method can check.
 */
package com.evterio.comm.domain.model

enum class LockCredentialType {
    Pin,
    Pattern,
}
