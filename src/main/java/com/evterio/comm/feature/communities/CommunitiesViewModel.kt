/*
 * Backs the communities screens: it loads the list of communities, follows one bound community's
 * details, and sends create, edit, membership, role, leave and delete requests to the remote
 * service. All screen data lives in one MutableStateFlow. The working flag makes each user action
 * return early while another is still running, and it also pauses the background poll.
 * bindCommunity sets the id that every detail action uses and starts a loop that reloads that
 * community's info every five seconds. Each successful change reconnects the messaging backend and
 * then reloads, so the screen shows what the server now holds.
 */
package com.evterio.comm.feature.communities

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.remote.CommunityManagementRemote
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote
import com.evterio.comm.data.remote.GroupMemberSnapshot
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.ChannelType
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class CommunitiesViewModel @Inject constructor(
    private val communitiesRemote: CommunityManagementRemote,
    private val avatars: GroupCommunityAvatarRemote,
    channelRepository: ChannelRepository,
    people: PeopleRepository,
    private val backend: RemoteMessagingRepository,
) : ViewModel() {
    /**
     * Each method replaces the whole value with a copy that changes only its own fields, so flags
     * it does not touch, such as createdCommunityId, keep their value.
     */
    private val _state = MutableStateFlow(CommunitiesUiState())
    val state: StateFlow<CommunitiesUiState> = _state.asStateFlow()
    /**
     * Until a collector subscribes, or from five seconds after the last one leaves, value stays
     * the initial empty list. availableGroups and localChannelId read value directly, so with no
     * collector they find nothing.
     */
    val channels = channelRepository.channels()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val trustedContacts = people.trustedContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Target of mutate, updateAvatar, leave, deleteCommunity and refreshInfo. While it is null,
     * each of these returns without doing anything. Leaving or deleting does not clear it.
     */
    private var boundCommunityId: String? = null
    private var pollJob: Job? = null

    init {
        // The first list load shows the loading state.
        refreshList()
    }

    fun refreshList(showLoading: Boolean = true) {
        viewModelScope.launch { refreshListNow(showLoading) }
    }

    fun create(name: String, description: String) {
        // A second create while one is running is ignored.
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, notice = null, error = null)
            when (val result = communitiesRemote.create(name.trim(), description.trim())) {
                is RemoteResult.Success -> {
                    // runCatching swallows a reconnect failure, so a community that was created is
                    // still reported through createdCommunityId.
                    runCatching { backend.reconnectBackend() }
                    _state.value = _state.value.copy(
                        working = false,
                        createdCommunityId = result.value,
                    )
                    // This refresh runs after working is cleared, so a failed list call replaces
                    // nothing set above except error.
                    refreshListNow(showLoading = false)
                }
                is RemoteResult.Failure -> _state.value = _state.value.copy(
                    working = false,
                    error = result.message,
                )
            }
        }
    }

    /**
     * createdCommunityId is a one-shot signal, and the UI clears it once it has acted on it so it
     * does not act twice.
     */
    fun consumeCreated() {
        _state.value = _state.value.copy(createdCommunityId = null)
    }

    fun bindCommunity(communityId: String) {
        // Binding the same id again while its loop is alive does nothing. A new id, or a loop that
        // was cancelled by leave or delete, replaces the old loop.
        if (communityId == boundCommunityId && pollJob?.isActive == true) return
        boundCommunityId = communityId
        pollJob?.cancel()
        // Loads the community once, then keeps it in sync while no user action is running.
        pollJob = viewModelScope.launch {
            refreshInfoNow(communityId, showLoading = true)
            while (isActive) {
                delay(COMMUNITY_RECONCILE_MS)
                // Ticks that fall during a user action are skipped so they do not overwrite state
                // mid-action. The action reloads the info itself when it succeeds.
                if (!_state.value.working) {
                    refreshInfoNow(communityId, showLoading = false)
                }
            }
        }
    }

    fun refreshInfo() {
        // With no bound community there is nothing to reload.
        val communityId = boundCommunityId ?: return
        viewModelScope.launch { refreshInfoNow(communityId, showLoading = true) }
    }

    fun availableGroups(): List<Channel> {
        // With no info loaded the set is empty, so every private group that has a remote id counts
        // as available.
        val attached = _state.value.info?.groups?.map { it.conversationId }?.toSet().orEmpty()
        return channels.value
            .filter {
                // For example, private groups A (remote "c1"), B (remote null) and C (remote
                // "c2"), with "c2" already attached, give only A.
                it.type == ChannelType.PrivateGroup &&
                    !it.remoteConversationId.isNullOrBlank() &&
                    it.remoteConversationId !in attached
            }
            .sortedBy { it.name.lowercase() }
    }

    fun availableContacts(): List<InRangeContact> {
        // Contacts whose remoteUserId already appears among the loaded members are left out.
        // Sorting uses ContactIdentity.primary, lowercased, so case does not change the order.
        val existing = _state.value.info?.members?.map { it.userId }?.toSet().orEmpty()
        return trustedContacts.value
            .filter { !it.remoteUserId.isNullOrBlank() && it.remoteUserId !in existing }
            .sortedBy { ContactIdentity.primary(it).lowercase() }
    }

    /**
     * Returns the first local channel mapped to the remote conversation, or null when none is
     * mapped or channels has not been collected yet.
     */
    fun localChannelId(remoteConversationId: String): String? =
        channels.value.firstOrNull { it.remoteConversationId == remoteConversationId }?.id

    fun requestConversationSync() {
        viewModelScope.launch {
            runCatching { backend.reconnectBackend() }
            // Runs a silent reload, so on failure the already shown info stays.
            boundCommunityId?.let { refreshInfoNow(it, showLoading = false) }
        }
    }

    fun update(name: String, description: String) {
        mutate("Community info updated") { communitiesRemote.update(it, name = name.trim(), description = description.trim()) }
    }

    fun updateAvatar(bytes: ByteArray, mimeType: String) {
        val communityId = boundCommunityId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, notice = null, error = null)
            // Two steps: the image is uploaded first, and the path it returns is then saved on the
            // community. If either step fails, the process stops with that step's message.
            when (val uploaded = avatars.uploadCommunityAvatar(communityId, bytes, mimeType)) {
                is RemoteResult.Failure -> _state.value = _state.value.copy(
                    working = false,
                    error = uploaded.message,
                )
                is RemoteResult.Success -> when (
                    val updated = communitiesRemote.update(communityId, avatarPath = uploaded.value)
                ) {
                    is RemoteResult.Failure -> _state.value = _state.value.copy(
                        working = false,
                        error = updated.message,
                    )
                    is RemoteResult.Success -> {
                        // The reload runs while working is still true, so the poll stays paused
                        // until the new info and signed avatar URL are in state.
                        refreshInfoNow(communityId, showLoading = false)
                        _state.value = _state.value.copy(
                            working = false,
                            notice = "Community image updated",
                        )
                    }
                }
            }
        }
    }

    fun clearAvatar() {
        mutate("Community image removed") { communitiesRemote.update(it, clearAvatar = true) }
    }

    fun addGroup(channel: Channel) {
        // A channel with no remote conversation id cannot be attached and is silently ignored.
        val conversationId = channel.remoteConversationId ?: return
        mutate("${channel.name} added") { communitiesRemote.addGroup(it, conversationId) }
    }

    fun removeGroup(conversationId: String, name: String) {
        mutate("$name removed from Community") { communitiesRemote.removeGroup(it, conversationId) }
    }

    fun addMembers(userIds: List<String>) {
        // One id gives "Member added", and three give "3 members added".
        mutate(if (userIds.size == 1) "Member added" else "${userIds.size} members added") {
            communitiesRemote.addMembers(it, userIds)
        }
    }

    fun removeMember(member: GroupMemberSnapshot) {
        mutate("${member.displayName} removed") { communitiesRemote.removeMember(it, member.userId) }
    }

    fun makeAdmin(member: GroupMemberSnapshot) {
        mutate("${member.displayName} is now an admin") {
            // The role is sent as the literal string "admin" here and "member" in removeAdmin.
            communitiesRemote.setRole(it, member.userId, "admin")
        }
    }

    fun removeAdmin(member: GroupMemberSnapshot) {
        mutate("${member.displayName} is now a member") {
            communitiesRemote.setRole(it, member.userId, "member")
        }
    }

    fun transferOwnership(member: GroupMemberSnapshot) {
        mutate("Ownership transferred to ${member.displayName}") {
            communitiesRemote.transferOwnership(it, member.userId)
        }
    }

    fun leave() {
        val communityId = boundCommunityId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, notice = null, error = null)
            when (val result = communitiesRemote.leave(communityId)) {
                is RemoteResult.Failure -> _state.value = _state.value.copy(
                    working = false,
                    error = result.message,
                )
                is RemoteResult.Success -> {
                    // The poll is stopped so it no longer reloads a community the user has left.
                    // leftCommunity tells the UI to navigate away.
                    pollJob?.cancel()
                    runCatching { backend.reconnectBackend() }
                    _state.value = _state.value.copy(working = false, leftCommunity = true)
                }
            }
        }
    }

    fun deleteCommunity() {
        val communityId = boundCommunityId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, notice = null, error = null)
            when (val result = communitiesRemote.delete(communityId)) {
                is RemoteResult.Failure -> _state.value = _state.value.copy(
                    working = false,
                    error = result.message,
                )
                is RemoteResult.Success -> {
                    // Same ending as leave, but the UI is told through deletedCommunity.
                    pollJob?.cancel()
                    runCatching { backend.reconnectBackend() }
                    _state.value = _state.value.copy(working = false, deletedCommunity = true)
                }
            }
        }
    }

    /**
     * Shared path for detail actions that only return success or failure. It sets working, clears
     * old notice and error, runs operation with the bound id, and on success reconnects and
     * reloads before showing successMessage.
     */
    private fun mutate(successMessage: String, operation: suspend (String) -> RemoteResult<Unit>) {
        val communityId = boundCommunityId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, notice = null, error = null)
            when (val result = operation(communityId)) {
                is RemoteResult.Failure -> _state.value = _state.value.copy(
                    working = false,
                    error = result.message,
                )
                is RemoteResult.Success -> {
                    runCatching { backend.reconnectBackend() }
                    refreshInfoNow(communityId, showLoading = false)
                    // error is cleared again because the refresh above can set one when no
                    // info was loaded yet. A successful change always ends with its success
                    // message.
                    _state.value = _state.value.copy(
                        working = false,
                        notice = successMessage,
                        error = null,
                    )
                }
            }
        }
    }

    /**
     * With showLoading false, the loading flag and the old error are left alone until the result
     * arrives. Success clears error either way.
     */
    private suspend fun refreshListNow(showLoading: Boolean) {
        if (showLoading) _state.value = _state.value.copy(loading = true, error = null)
        when (val result = communitiesRemote.list()) {
            is RemoteResult.Failure -> _state.value = _state.value.copy(
                loading = false,
                error = result.message,
            )
            is RemoteResult.Success -> {
                // Only communities whose avatarPath yields a signed URL get an entry, so a missing
                // key means no image to show.
                val avatarUrls = buildMap {
                    result.value.forEach { community ->
                        avatars.signedUrl(community.avatarPath)?.let { put(community.communityId, it) }
                    }
                }
                _state.value = _state.value.copy(
                    loading = false,
                    error = null,
                    communities = result.value,
                    communityAvatarUrls = avatarUrls,
                )
            }
        }
    }

    /**
     * With showLoading true, loading is set and error is cleared first. A failure with no info yet
     * shows its error even during a silent refresh, because there is nothing older to fall back
     * on.
     */
    private suspend fun refreshInfoNow(communityId: String, showLoading: Boolean) {
        if (showLoading) _state.value = _state.value.copy(loading = true, error = null)
        when (val result = communitiesRemote.info(communityId)) {
            is RemoteResult.Failure -> {
                // Background refreshes keep the already loaded info instead of showing an error.
                if (showLoading || _state.value.info == null) {
                    _state.value = _state.value.copy(
                        loading = false,
                        error = result.message,
                    )
                }
            }
            is RemoteResult.Success -> {
                // This can be null, and then the screen's detail image URL is cleared.
                val avatarUrl = avatars.signedUrl(result.value.avatarPath)
                _state.value = _state.value.copy(
                    loading = false,
                    error = null,
                    info = result.value,
                    detailAvatarUrl = avatarUrl,
                )
            }
        }
    }

    companion object {
        /**
         * Interval in milliseconds between background reloads of the bound community.
         */
        private const val COMMUNITY_RECONCILE_MS = 5_000L
    }
}
