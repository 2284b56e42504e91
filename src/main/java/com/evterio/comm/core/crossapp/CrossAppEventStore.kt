/*
 * Keeps every cross-app event as one JSON list in a single string slot of
 * CrossAppStringPersistence. Each operation reads and decodes the whole list, changes it in memory
 * and writes the whole list back. @Synchronized serializes calls on one store instance only.
 * Merges go through CrossAppEventLifecycle.mergeResult, and only INSERTED or UPDATED outcomes are
 * written. update lets callers apply their own change but rejects any that lowers a revision or
 * alters source-owned recipient state without newer reconciliation. Reads fall back to an empty
 * list on bad content, while writes fail instead.
 */
package com.evterio.comm.core.crossapp

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Revision-aware JSON store that protects against stale canonical replay. */
class CrossAppEventStore(
    private val persistence: CrossAppStringPersistence,
    private val json: Json = Json {
        /**
         * Unknown JSON fields are skipped instead of failing the decode, and default-valued fields
         * are still written out.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {
    private val serializer: KSerializer<List<CrossAppEvent>> = ListSerializer(CrossAppEvent.serializer())

    // Decodes from persistence on every call; nothing is cached between calls.
    @Synchronized
    fun all(): List<CrossAppEvent> = decode(persistence.read())

    /** Events that are neither resolved nor consumed. */
    @Synchronized
    fun unresolved(): List<CrossAppEvent> = all().filterNot { it.isResolved || it.isConsumed }

    // Scans the list and returns the first match.
    @Synchronized
    fun get(eventId: String): CrossAppEvent? = all().firstOrNull { it.eventId == eventId }

    @Synchronized
    fun upsertResult(incoming: CrossAppEvent): CrossAppMergeResult {
        // Uses the strict decode, so corrupt stored content throws here rather than being
        // overwritten by a list rebuilt from empty.
        val current = decodeForWrite().toMutableList()
        // An index of -1 gives a null existing, and mergeResult returns INSERTED only then, so
        // current[index] is never reached with -1.
        val index = current.indexOfFirst { it.eventId == incoming.eventId }
        val result = CrossAppEventLifecycle.mergeResult(
            existing = current.getOrNull(index),
            incoming = incoming,
        )
        when (result.disposition) {
            CrossAppMergeDisposition.INSERTED -> current.add(result.event)
            CrossAppMergeDisposition.UPDATED -> current[index] = result.event
            CrossAppMergeDisposition.UNCHANGED,
            CrossAppMergeDisposition.STALE,
            -> Unit
        }
        // UNCHANGED and STALE results leave storage untouched.
        if (result.disposition in setOf(
                CrossAppMergeDisposition.INSERTED,
                CrossAppMergeDisposition.UPDATED,
            )
        ) {
            persist(current)
        }
        return result
    }

    @Synchronized
    fun upsert(incoming: CrossAppEvent): CrossAppEvent = upsertResult(incoming).event

    /**
     * Merges every event of the canonical projection into the store and counts
     * the outcomes; events that should clear their presentation are collected.
     */
    @Synchronized
    fun reconcile(canonicalProjection: Collection<CrossAppEvent>): CrossAppReconcileResult {
        // Each item goes through its own upsertResult read-merge-write. The nested synchronized
        // calls re-enter the same lock. An exception from one item leaves earlier items already
        // written.
        var inserted = 0
        var updated = 0
        var unchanged = 0
        var stale = 0
        val shouldClear = linkedSetOf<String>()
        canonicalProjection.forEach { incoming ->
            val result = upsertResult(incoming)
            when (result.disposition) {
                CrossAppMergeDisposition.INSERTED -> inserted += 1
                CrossAppMergeDisposition.UPDATED -> updated += 1
                CrossAppMergeDisposition.UNCHANGED -> unchanged += 1
                CrossAppMergeDisposition.STALE -> stale += 1
            }
            // Checks the event returned by the merge, which is the stored copy for a STALE result.
            // The linked set keeps first-seen order and drops repeated ids.
            if (result.event.shouldClearPresentation) shouldClear += result.event.eventId
        }
        return CrossAppReconcileResult(
            inserted = inserted,
            updated = updated,
            unchanged = unchanged,
            staleRejected = stale,
            presentationEventIdsToClear = shouldClear,
        )
    }

    // Returns null and writes nothing when the id is absent. Otherwise the transformed event
    // replaces the stored one only if every check below passes.
    @Synchronized
    fun update(
        eventId: String,
        transform: (CrossAppEvent) -> CrossAppEvent,
    ): CrossAppEvent? {
        val current = decodeForWrite().toMutableList()
        val index = current.indexOfFirst { it.eventId == eventId }
        if (index < 0) return null

        val original = current[index]
        val updated = transform(original)
        // Each failed require throws IllegalArgumentException before anything is written.
        require(updated.eventId == original.eventId) { "event_id may not change" }
        require(updated.eventRevision >= original.eventRevision) {
            "event_revision may not move backwards"
        }
        require(updated.canonicalRevision >= original.canonicalRevision) {
            "canonical_revision may not move backwards"
        }
        require(updated.stateRevision >= original.stateRevision) {
            "projection revision may not move backwards"
        }
        require(
            updated.lastReconciledCanonicalRevision >=
                original.lastReconciledCanonicalRevision,
        ) { "reconciled canonical revision may not move backwards" }

        // For events owned by a source app, recipient timestamps may only
        // change together with a newer canonical reconciliation.
        if (original.canonicalOwner != CrossAppCanonicalOwner.CROSS_APP_PRESENTATION) {
            // dismissedAtEpochMs is not in this list, so dismissal may change without a new
            // reconciliation. With last reconciled revision 4, setting readAtEpochMs needs the
            // update to carry 5 or more.
            val sourceOwnedChanged =
                updated.openedAtEpochMs != original.openedAtEpochMs ||
                    updated.readAtEpochMs != original.readAtEpochMs ||
                    updated.acknowledgedAtEpochMs != original.acknowledgedAtEpochMs ||
                    updated.resolvedAtEpochMs != original.resolvedAtEpochMs ||
                    updated.consumedAtEpochMs != original.consumedAtEpochMs
            require(!sourceOwnedChanged || updated.lastReconciledCanonicalRevision > original.lastReconciledCanonicalRevision) {
                "source-owned semantic state requires newer canonical reconciliation"
            }
        }

        // Replaces the event in place, keeping its list position.
        current[index] = updated
        persist(current)
        return updated
    }

    // Null or blank content reads as no events.
    private fun decode(raw: String?): List<CrossAppEvent> {
        if (raw.isNullOrBlank()) return emptyList()
        // Content that fails to decode reads as an empty list; writes decode strictly and throw
        // instead of replacing it.
        return runCatching { json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    // Unlike decode, this lets decoding exceptions propagate.
    private fun decodeForWrite(): List<CrossAppEvent> {
        val raw = persistence.read()
        if (raw.isNullOrBlank()) return emptyList()
        return json.decodeFromString(serializer, raw)
    }

    // Writes the whole list, replacing the previous content.
    private fun persist(events: List<CrossAppEvent>) {
        persistence.write(json.encodeToString(serializer, events))
    }
}
