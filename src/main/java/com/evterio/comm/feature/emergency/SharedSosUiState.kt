package com.evterio.comm.feature.emergency

/**
 * Community SOS as the emergency screen shows it. isLoading starts true, so the first frame reads
 * as loading until refreshShared reports.
 */
data class SharedSosUiState(
    val isLoading: Boolean = true,
    val isSending: Boolean = false,
    val receiveEnabled: Boolean = false,
    val activeEventId: String? = null,
    val events: List<SharedSosEventRow> = emptyList(),
    val errorMessage: String? = null,
) {
    /**
     * True while a load or a send runs; the screen's spinner and shared buttons follow it.
     */
    val working: Boolean get() = isLoading || isSending
}
