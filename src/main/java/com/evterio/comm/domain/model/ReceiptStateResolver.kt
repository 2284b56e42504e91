package com.evterio.comm.domain.model

/**
 * Resolves receipt state from receipt evidence.
 * Threshold = max(per-expected-user min qualifying receipt). Receipts from users who are not expected are ignored.
 */
object ReceiptStateResolver {
    fun resolve(
        expectedUserIds: Set<String>,
        receipts: List<ReceiptEvidence>,
    ): ReceiptResolution {
        // Blank IDs are dropped; with none left, both times are null.
        val expected = expectedUserIds.filter { it.isNotBlank() }.toSet()
        if (expected.isEmpty()) return ReceiptResolution(null, null)

        // Ignore receipts from users who are not expected.
        val valid = receipts.filter { it.userId in expected }

        // Read also counts as delivered; type matching ignores case.
        val delivered = thresholdTime(expected, valid) { it.type.equals("delivered", true) || it.type.equals("read", true) }
        val read = thresholdTime(expected, valid) { it.type.equals("read", true) }
        return ReceiptResolution(delivered, read)
    }

    private fun thresholdTime(
        expected: Set<String>,
        receipts: List<ReceiptEvidence>,
        qualifies: (ReceiptEvidence) -> Boolean,
    ): Long? {
        // The return exits thresholdTime, so any expected user lacking a qualifying receipt yields
        // null.
        val minima = expected.map { userId ->
            receipts.asSequence()
                .filter { it.userId == userId && qualifies(it) }
                .minOfOrNull { it.createdAt }
                ?: return null
        }
        // Latest per-user earliest time: minima 5 and 9 give 9.
        return minima.maxOrNull()
    }
}
