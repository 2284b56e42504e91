package com.evterio.comm.domain.model

/** Age bands for family profiles. */
enum class FamilyAgeBand {
    /**
     * Entries run from youngest to oldest, so ordinal order matches age order.
     */
    Child,
    Teen,
    Adult,
}
