/*
 * Member roles; FamilyMemberProfile derives isChild and isGuardian from these, so Adult matches
 * neither.
 */
package com.evterio.comm.domain.model

enum class FamilyRole {
    Guardian,
    Adult,
    Child
}
