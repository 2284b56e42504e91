/*
 * A Hilt-injected ViewModel that hands LiveRuntimeManager's feature map to the UI and starts
 * refreshes on it.
 */
package com.evterio.comm.core.runtime

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class RuntimeUiViewModel @Inject constructor(
    val runtime: LiveRuntimeManager
) : ViewModel() {
    val features: StateFlow<Map<String, RuntimeFeature>> = runtime.features

    fun refresh() {
        // Returns at once; the work runs in viewModelScope, which is cancelled when this ViewModel
        // is cleared.
        viewModelScope.launch { runtime.refresh() }
    }
}
