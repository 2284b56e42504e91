/*
 * Holds one health state per cross-app area, each HEALTHY by default; the with-methods return
 * changed copies and never alter the original.
 */
package com.evterio.comm.core.crossapp

data class CrossAppHealthDomains(
    val conversationSync: HealthState = HealthState.HEALTHY,
    val outboxDelivery: HealthState = HealthState.HEALTHY,
    val crossAppEventSync: HealthState = HealthState.HEALTHY,
) {
    /**
     * Each with-method changes only its own field through copy, so calls can be chained.
     */
    fun withConversationSync(state: HealthState): CrossAppHealthDomains =
        copy(conversationSync = state)

    fun withOutboxDelivery(state: HealthState): CrossAppHealthDomains =
        copy(outboxDelivery = state)

    fun withCrossAppEventSync(state: HealthState): CrossAppHealthDomains =
        copy(crossAppEventSync = state)
}
