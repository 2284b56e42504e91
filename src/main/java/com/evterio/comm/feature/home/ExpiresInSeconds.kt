package com.evterio.comm.feature.home

// A generated QR code stays valid for ten minutes.
fun expiresInSeconds(generatedAtMs: Long, nowMs: Long): Long =
    (generatedAtMs + 600000L - nowMs).coerceAtLeast(0L) / 1000L
