package com.evterio.comm.data.remote

class RealtimeEventDeduplicator(private val capacity: Int = 512) {
    private val seen = mutableSetOf<String>()

    // Returns false for keys already seen; evicts the oldest keys once capacity is exceeded.
    fun accept(key: String): Boolean {
        synchronized(seen) {
            if (!seen.add(key)) return false
            // mutableSetOf keeps insertion order, so first() is the oldest key. A repeated key
            // keeps its original position.
            while (seen.size > capacity) seen.remove(seen.first())
            return true
        }
    }
}
