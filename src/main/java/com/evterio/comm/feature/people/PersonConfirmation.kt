/*
 * Pairs a public person with two strings, source and value.
 */
package com.evterio.comm.feature.people

import com.evterio.comm.domain.repository.PublicPerson

data class PersonConfirmation(
    val person: PublicPerson,
    val source: String,
    val value: String
)
