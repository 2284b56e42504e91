package com.evterio.comm.video

import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the one binding the video sidecar currently works for. A new bind replaces the old one,
 * and dispose releases it, so signals and sends after a dispose find no binding.
 */
class VideoSessionLease {
    private val binding = AtomicReference<VideoSessionBinding?>(null)

    fun bind(next: VideoSessionBinding) {
        binding.set(next)
    }

    fun current(): VideoSessionBinding? = binding.get()

    fun dispose() {
        binding.set(null)
    }
}
