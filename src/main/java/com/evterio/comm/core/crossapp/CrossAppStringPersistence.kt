package com.evterio.comm.core.crossapp

/** Storage adapter for a single persisted string value. */
interface CrossAppStringPersistence {
    /**
     * The result can be null, so callers need a fallback.
     */
    fun read(): String?
    fun write(value: String)
}
