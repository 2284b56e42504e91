/*
 * Runs a privacy credential check and reveals the chat on success; on failure it stores the new
 * failure count, a lockout deadline and an error in the model's reveal state.
 */
package com.evterio.comm.feature.chat

private class ChatViewModelVerifyPrivacyCredentialWithLockout(
    private val verify: suspend () -> Boolean,
    private val model: ChatViewModel,
) {
    suspend operator fun invoke() {
        if (verify()) {
            model.completePrivacyReveal()
        } else {
            val failures = model._privacyRevealState.value.failures
            val attempts = failures + 1
            // From the third failed attempt on, lock out for 15s doubling per failure, capped at 2 minutes.
            val lockoutMillis = if (attempts < 3) {
                0L
            } else {
                ((1 shl (failures - 2).coerceAtMost(3)) * 15_000L).coerceAtMost(120_000L)
            }
            model._privacyRevealState.value = PrivacyRevealState(
                false,
                attempts,
                System.currentTimeMillis() + lockoutMillis,
                "App lock verification failed.",
            )
        }
    }
}
