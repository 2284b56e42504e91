package com.evterio.comm.feature.updates

/** Property reference to `InRangeContact.id`, used as the key of the contact items. */
internal object ContactIdGetter : kotlin.jvm.internal.PropertyReference1Impl(com.evterio.comm.domain.model.InRangeContact::class.java, "id", "getId()Ljava/lang/String;", 0) {
  /**
   * A null receiver, or one that is not an InRangeContact, throws here.
   */
  override fun get(receiver: Any?): Any? = (receiver as com.evterio.comm.domain.model.InRangeContact).id
}
