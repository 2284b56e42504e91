/*
 * Backs a group-creation form. It exposes trusted contacts, checks the name and member count
 * through GroupCreationPolicy, and runs creation in viewModelScope. The screen observes four
 * flows, creating, error, pendingSync and createdId, to follow progress and results. When a
 * community id is given, the new group is linked to that Community only after its remote
 * conversation id appears. Until that link succeeds, createdId is not set.
 */
package com.evterio.comm.feature.channels

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.remote.CommunityManagementRemote
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.policy.GroupCreationPolicy
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.domain.repository.SettingsRepository

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class CreateGroupViewModel @Inject constructor(
    private val channels: ChannelRepository,
    people: PeopleRepository,
    private val identity: LocalIdentityManager,
    private val chatPreferences: ChatPreferencesStore,
    private val settingsRepository: SettingsRepository,
    private val communities: CommunityManagementRemote,
    private val backend: RemoteMessagingRepository,
) : ViewModel() {
    /**
     * Collects contacts only while there is a subscriber, and keeps the upstream running for 5
     * seconds after the last one leaves. It reads an empty list until the first emission.
     */
    val contacts: StateFlow<List<InRangeContact>> = people.trustedContacts().stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList()
    )

    /**
     * Holds the local channel id after a successful create. On the community path it is set only
     * if the link also succeeds. consumeCreatedId sets it back to null.
     */
    val createdId = MutableStateFlow<String?>(null)

    val error = MutableStateFlow<String?>(null)

    val creating = MutableStateFlow(false)

    /**
     * Copies the new group's pendingSync flag. It is set even when the later community link times
     * out or fails.
     */
    val pendingSync = MutableStateFlow(false)

    /** Returns an error message if inputs are invalid, else null. */
    fun validationError(name: String, members: Set<String>): String? =
        GroupCreationPolicy.validationError(name, members.size)

    /** Whether the form can be submitted right now. */
    fun canCreate(name: String, members: Set<String>): Boolean =
        GroupCreationPolicy.canSubmit(name, members.size, creating.value)

    fun create(name: String, description: String, members: Set<String>, communityId: String? = null) {
        val cleanName = name.trim()
        val cleanDescription = description.trim()
        Log.i("AnonIncogFlow", "CreateGroupViewModel.create entry memberCount=${members.size} nameLength=${cleanName.length}")
        // Ignores calls made while creating is true.
        if (creating.value) return
        // Invalid input only sets error and returns. No coroutine starts and creating stays false.
        val validation = validationError(name, members)
        if (validation != null) {
            error.value = validation
            Log.e("AnonIncogFlow", "CreateGroupViewModel.create error code=GROUP_VALIDATION retryable=false")
            return
        }
        viewModelScope.launch {
            creating.value = true
            error.value = null
            runCatching {
                // runCatching sends anything thrown here to onFailure, including an exception from
                // identity.getOrCreate. A RemoteResult.Failure returned by the repository is
                // handled in the when branch instead.
                channels.createGroup(cleanName, cleanDescription, identity.getOrCreate().userId, members.toList())
            }.onSuccess { result ->
                when (result) {
                    is RemoteResult.Success -> {
                        pendingSync.value = result.value.pendingSync
                        // The new channel gets the current default disappearing timer. first()
                        // suspends until the settings flow emits.
                        chatPreferences.setDefaultTimer(
                            result.value.channelId,
                            settingsRepository.settings.first().defaultDisappearingTimer,
                        )
                        if (communityId.isNullOrBlank()) {
                            createdId.value = result.value.channelId
                        } else {
                            // Reconnect the backend, then wait for this group's shared
                            // conversation id before linking it to the Community.
                            runCatching { backend.reconnectBackend() }
                            // Waits until the channel exists and has a non-blank
                            // remoteConversationId. For example, if the flow emits null, then a
                            // channel with "", then one with "abc", the result is "abc". After
                            // COMMUNITY_LINK_TIMEOUT_MS the result is null instead. Reconnect
                            // errors on the previous line are swallowed, so the wait happens
                            // whether or not the reconnect worked.
                            val remoteConversationId = withTimeoutOrNull(COMMUNITY_LINK_TIMEOUT_MS) {
                                channels.channel(result.value.channelId)
                                    .filterNotNull()
                                    .mapNotNull { it.remoteConversationId?.takeIf(String::isNotBlank) }
                                    .first()
                            }
                            // On timeout the group exists locally but createdId stays null, so the
                            // screen gets only this message.
                            if (remoteConversationId == null) {
                                error.value = "Group created and is still synchronizing. Add it to the Community from Add group when sync completes."
                            } else when (val link = communities.addGroup(communityId, remoteConversationId)) {
                                is RemoteResult.Success -> createdId.value = result.value.channelId
                                is RemoteResult.Failure -> error.value = "Group created, but could not link it to the Community: ${link.message}"
                            }
                        }
                        // Logged for every Success result, including a community timeout or link
                        // failure. Only the first 8 characters of the id are written.
                        Log.i("AnonIncogFlow", "CreateGroupViewModel.create result success channelId=${result.value.channelId.take(8)} pendingSync=${result.value.pendingSync}")
                    }
                    is RemoteResult.Failure -> {
                        error.value = result.message
                        Log.e("AnonIncogFlow", "CreateGroupViewModel.create error code=${result.code} retryable=${result.retryable}")
                    }
                }
            }.onFailure { throwable ->
                error.value = throwable.message ?: "Could not create group"
                Log.e("AnonIncogFlow", "CreateGroupViewModel.create error type=${throwable::class.simpleName}")
            }
            // Runs after each handled outcome, because runCatching catches thrown exceptions
            // rather than letting them skip this reset.
            creating.value = false
        }
    }

    /**
     * Sets createdId to null. Only a later successful create sets it again.
     */
    fun consumeCreatedId() { createdId.value = null }

    companion object {
        /**
         * Upper bound of 20 seconds on waiting for the remote conversation id.
         */
        private const val COMMUNITY_LINK_TIMEOUT_MS = 20_000L
    }
}
