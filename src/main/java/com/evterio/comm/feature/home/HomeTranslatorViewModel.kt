/*
 * Translates text through the injected client and publishes the outcome as three state flows: the
 * last result, an error message and a busy flag.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.ChatTranslationClient
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeTranslatorViewModel @Inject constructor(
    private val client: ChatTranslationClient,
) : ViewModel() {
    private val _result = MutableStateFlow("")
    val result: StateFlow<String> = _result.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    fun translate(text: String, language: String) {
        // Busy doubles as a guard, so a call made while a request is running, or one with blank
        // text, is dropped without touching any flow.
        if (_busy.value || text.isBlank()) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            // A failure keeps the previous result in place, and a failure that has no message
            // shows the fallback text instead.
            client.translate(text, language).onSuccess { _result.value = it }.onFailure { _error.value = it.message ?: "Translation unavailable" }
            _busy.value = false
        }
    }
}
