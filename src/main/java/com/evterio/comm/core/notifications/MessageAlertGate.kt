/*
 * Records each owner:event alert key through injected storage callbacks, so post is told fresh
 * only on first sight; a post that returns false or throws forgets the key, letting a later call
 * retry.
 */
package com.evterio.comm.core.notifications

/** Durable alert intents with one atomic decision per message/rebuild intent. */
class MessageAlertGate(
    private val contains: (String) -> Boolean,
    private val remember: (String) -> Boolean,
    private val forget: (String) -> Unit,
) {
    @Synchronized
    fun show(
        owner: String,
        eventId: String,
        post: (fresh: Boolean) -> Boolean,
    ): Boolean {
        if (owner.isBlank() || eventId.isBlank()) return false
        val intentKey = "$owner:$eventId"
        if (contains(intentKey)) return post(false)
        // If storing fails, the alert still posts, but as not fresh.
        if (!remember(intentKey)) return post(false)
        return try {
            val shown = post(true)
            if (!shown) forget(intentKey)
            shown
        } catch (throwable: Exception) {
            forget(intentKey)
            throw throwable
        }
    }
}
