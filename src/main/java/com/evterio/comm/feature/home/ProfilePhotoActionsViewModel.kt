/*
 * Saves or removes the profile photo through ProfilePhotoStore and exposes the busy flag and
 * latest error as StateFlows for the UI. Save and remove share one busy flag, so a request made
 * while another is pending is ignored rather than queued.
 */
package com.evterio.comm.feature.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.navigation.UserMessageSanitizer
import com.evterio.comm.core.profile.ProfilePhotoStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ProfilePhotoActionsViewModel @Inject constructor(
    private val profilePhotoStore: ProfilePhotoStore,
) : ViewModel() {
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun savePhoto(uri: Uri) {
        // Drops the call while any save or removal is still running.
        if (_busy.value) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            profilePhotoStore.save(uri)
                .onFailure { _error.value = UserMessageSanitizer.sanitize(it.message ?: "Profile photo could not be saved") }
            _busy.value = false
        }
    }

    fun removePhoto() {
        if (_busy.value) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            profilePhotoStore.remove()
                .onFailure { _error.value = UserMessageSanitizer.sanitize(it.message ?: "Profile photo could not be removed") }
            _busy.value = false
        }
    }
}
