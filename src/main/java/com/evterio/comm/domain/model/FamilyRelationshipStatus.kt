/*
 * Lifecycle states of a family relationship; GuardianLink starts as Pending by default.
 */
package com.evterio.comm.domain.model

enum class FamilyRelationshipStatus {
    Pending,
    Active,
    Revoked
}
