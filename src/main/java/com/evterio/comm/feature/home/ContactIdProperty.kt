/*
 * Wraps InRangeContact's id getter as a one-argument property reference.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.model.InRangeContact
import kotlin.jvm.internal.PropertyReference1Impl

private object ContactIdProperty : PropertyReference1Impl(
    InRangeContact::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    /**
     * Any other receiver type throws ClassCastException.
     */
    override fun get(receiver: Any?) = (receiver as InRangeContact).id
}
