package com.evterio.comm.domain.model

/** Whether call surfaces keep the screen awake. */
enum class CallScreenAwake(val label: String) {
    /**
     * Declaration order fixes ordinals and entries order; label carries the display text.
     */
    Recommended("Recommended"), Always("Always during calls"), Never("Never"),
}
