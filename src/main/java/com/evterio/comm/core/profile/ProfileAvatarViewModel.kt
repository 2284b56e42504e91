/*
 * Publishes the saved self-photo path and the auth state as flows for the UI, and hands per-user
 * avatar lookups to the resolver. Contact data is refreshed in viewModelScope, so the background
 * loop and any manual refresh are cancelled when the ViewModel is cleared.
 */
package com.evterio.comm.core.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.domain.model.SupabaseAuthInfo
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes avatar state to the UI and refreshes contacts every 30 seconds while active.
 */
@HiltViewModel
class ProfileAvatarViewModel @Inject constructor(
    private val resolver: ProfileAvatarResolver,
    profilePhotoStore: ProfilePhotoStore,
    auth: SupabaseAuthManager,
) : ViewModel() {

    val selfPhotoPath: StateFlow<String?> = profilePhotoStore.path
    val authState: StateFlow<SupabaseAuthInfo> = auth.state

    init {
        viewModelScope.launch {
            while (isActive) {
                // A failed refresh is caught here so it does not end the loop, and the next
                // attempt still follows after the delay.
                runCatching { resolver.refreshContacts() }
                delay(30_000L)
            }
        }
    }

    fun observe(remoteUserId: String): StateFlow<ProfileAvatarState> = resolver.observe(remoteUserId)

    /**
     * A manual refresh can run alongside the loop, and the returned Job lets the caller wait for
     * it or cancel it.
     */
    fun refresh(): Job = viewModelScope.launch { runCatching { resolver.refreshContacts() } }
}
