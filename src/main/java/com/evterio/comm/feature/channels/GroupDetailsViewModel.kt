/*
 * Backs a group details screen: it watches one local channel and, once that channel has a remote
 * conversation id, loads the group's server-side info and reloads it every five seconds. All
 * screen data sits in one immutable state object, and each update copies the latest value with
 * only the changed fields. Each server action is guarded by the working flag, then calls a remote
 * service and reports the result as a notice or an error. The mutate helper also reconnects the
 * backend and reloads the info before it clears the flag. `bind` must run first, because the
 * channel-based actions return silently while no channel is in state.
 */
package com.evterio.comm.feature.channels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.identity.ContactIdentity
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote
import com.evterio.comm.data.remote.GroupManagementRemote
import com.evterio.comm.data.remote.GroupMemberSnapshot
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
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class GroupDetailsViewModel @Inject constructor(
    private val channels: ChannelRepository,
    private val people: PeopleRepository,
    private val groups: GroupManagementRemote,
    private val avatars: GroupCommunityAvatarRemote,
    private val backend: RemoteMessagingRepository,
) : ViewModel() {
    /**
     * Every write below reads `_state.value` and copies it, so fields that a step does not name
     * keep their earlier values.
     */
    private val _state = MutableStateFlow(GroupDetailsUiState())
    val state: StateFlow<GroupDetailsUiState> = _state.asStateFlow()
    /**
     * Stays subscribed upstream until 5 seconds after the last collector leaves. Until the first
     * emission it holds an empty list, so `availableContacts` then returns nothing.
     */
    val trustedContacts: StateFlow<List<InRangeContact>> = people.trustedContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Remembers the bound channel so that a repeated `bind` call for the same id does not restart
     * the collection.
     */
    private var boundId: String? = null
    private var bindJob: Job? = null
    private var membershipPollJob: Job? = null
    /**
     * The remote id the current poller was started for, compared on each channel emission.
     */
    private var polledRemoteId: String? = null

    fun bind(localChannelId: String) {
        // Skips only when the same id is still being collected. A finished or cancelled job
        // rebinds even for the same id.
        if (boundId == localChannelId && bindJob?.isActive == true) return
        boundId = localChannelId
        bindJob?.cancel()
        membershipPollJob?.cancel()
        // Cleared so that the next emission that carries a remote id starts a fresh poller.
        polledRemoteId = null
        bindJob = viewModelScope.launch {
            channels.channel(localChannelId)
                .filterNotNull()
                .collect { channel ->
                    _state.value = _state.value.copy(channel = channel)
                    val remoteId = channel.remoteConversationId
                    // Without a remote id there is nothing to query, so the spinner is turned off
                    // and the waiting message is shown instead.
                    if (remoteId.isNullOrBlank()) {
                        _state.value = _state.value.copy(
                            loading = false,
                            error = "This group is still waiting for secure synchronization.",
                        )
                    } else {
                        // The channel may be emitted many times with the same remote id. Only a
                        // new id restarts polling.
                        if (polledRemoteId != remoteId) {
                            polledRemoteId = remoteId
                            startMembershipPolling(remoteId)
                        }
                        // Loads with the spinner only when the held info belongs to another
                        // conversation. If info for "g1" is held, a "g1" emission skips the load,
                        // while "g2" triggers one.
                        if (_state.value.info?.conversationId != remoteId) {
                            refreshRemote(remoteId, showLoading = true)
                        }
                    }
                }
        }
    }

    fun refresh() {
        val channel = _state.value.channel ?: return
        val remoteId = channel.remoteConversationId ?: return
        // Not gated by `working`, so a manual reload can run while an action is in progress.
        viewModelScope.launch { refreshRemote(remoteId, showLoading = true) }
    }

    fun availableContacts(): List<InRangeContact> {
        // When info has not loaded yet, the set is empty and every trusted contact with a remote
        // user id is offered.
        val members = _state.value.info?.members?.map { it.userId }?.toSet().orEmpty()
        return trustedContacts.value
            .filter { !it.remoteUserId.isNullOrBlank() && it.remoteUserId !in members }
            .sortedBy { ContactIdentity.primary(it).lowercase() }
    }

    fun updateDetails(name: String, description: String, whoCanAddMembers: String?) {
        // Name and description are trimmed before sending.
        mutate(work = { groups.updateDetails(it, name.trim(), description.trim(), whoCanAddMembers = whoCanAddMembers) }, success = "Group info updated")
    }

    fun updateAvatar(bytes: ByteArray, mimeType: String) {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            // Two remote steps: upload the bytes and get a stored path, then write that path into
            // the group details. An upload failure returns before the second step runs.
            val avatarPath = when (val uploaded = avatars.uploadGroupAvatar(groupId, bytes, mimeType)) {
                is RemoteResult.Success -> uploaded.value
                is RemoteResult.Failure -> {
                    _state.value = _state.value.copy(working = false, error = uploaded.message)
                    return@launch
                }
            }
            when (val update = groups.updateDetails(groupId, avatarPath = avatarPath)) {
                is RemoteResult.Success -> {
                    // Reloads before `working` is cleared, so the poller keeps skipping until
                    // fresh info with the new avatar URL is in state.
                    refreshRemote(groupId, showLoading = false)
                    _state.value = _state.value.copy(working = false, notice = "Group image updated")
                }
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = update.message)
            }
        }
    }

    fun clearAvatar() {
        mutate(work = { groups.updateDetails(it, clearAvatar = true) }, success = "Group image removed")
    }

    fun addMembers(remoteUserIds: List<String>) {
        // The notice counts the ids: one id gives "Member added", three give "3 members added",
        // and an empty list gives "0 members added".
        mutate(work = { groups.addMembers(it, remoteUserIds) }, success = if (remoteUserIds.size == 1) "Member added" else "${remoteUserIds.size} members added")
    }

    fun removeMember(member: GroupMemberSnapshot) {
        mutate(work = { groups.removeMember(it, member.userId) }, success = "${member.displayName} removed")
    }

    fun makeAdmin(member: GroupMemberSnapshot) {
        mutate(work = { groups.setRole(it, member.userId, "admin") }, success = "${member.displayName} is now an admin")
    }

    fun removeAdmin(member: GroupMemberSnapshot) {
        mutate(work = { groups.setRole(it, member.userId, "member") }, success = "${member.displayName} is now a member")
    }

    fun transferOwnership(member: GroupMemberSnapshot) {
        mutate(work = { groups.transferOwnership(it, member.userId) }, success = "Ownership transferred to ${member.displayName}")
    }

    fun addMemberAsContact(member: GroupMemberSnapshot) {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            when (val requested = groups.requestContact(groupId, member.userId)) {
                is RemoteResult.Success -> {
                    // A success value starting with "trusted:" means the contact is already
                    // trusted. Any other value counts as a sent message request.
                    val alreadyTrusted = requested.value.startsWith("trusted:")
                    // Both follow-up calls are wrapped so that their failures cannot keep the
                    // success notice from being shown or leave `working` set.
                    runCatching { people.sync() }
                    runCatching { backend.reconnectBackend() }
                    _state.value = _state.value.copy(
                        working = false,
                        notice = if (alreadyTrusted) "Contact synchronized" else "Message request sent to ${member.displayName}",
                    )
                }
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = requested.message)
            }
        }
    }

    fun createInvite(requireApproval: Boolean, expiresInSeconds: Long?, maxUses: Int?) {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            // A null expiry or use limit is passed through unchanged to the remote call.
            when (val created = groups.createInvite(groupId, requireApproval, expiresInSeconds, maxUses)) {
                is RemoteResult.Success -> _state.value = _state.value.copy(working = false, invite = created.value, notice = "Invite ready")
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = created.message)
            }
        }
    }

    fun resetInvite(requireApproval: Boolean, expiresInSeconds: Long?, maxUses: Int?) {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            when (val reset = groups.resetInvite(groupId, requireApproval, expiresInSeconds, maxUses)) {
                is RemoteResult.Success -> _state.value = _state.value.copy(working = false, invite = reset.value, notice = "Invite link reset")
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = reset.message)
            }
        }
    }

    fun revokeInvite() {
        // Keyed on the invite held in state, not on the channel, so it does nothing until an
        // invite has been created or reset.
        val id = _state.value.invite?.inviteId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            when (val revoked = groups.revokeInvite(id)) {
                is RemoteResult.Success -> _state.value = _state.value.copy(working = false, invite = null, notice = "Invite disabled")
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = revoked.message)
            }
        }
    }

    fun approveRequest(requestId: String) {
        // Join requests are addressed by request id. The group id that mutate passes in is ignored
        // here.
        mutate(work = { groups.approveJoin(requestId) }, success = "Member approved")
    }

    fun declineRequest(requestId: String) {
        mutate(work = { groups.declineJoin(requestId) }, success = "Request declined")
    }

    fun leave() {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            when (val left = groups.leave(groupId)) {
                is RemoteResult.Success -> {
                    // Stops background reloads of a group the user no longer belongs to. The
                    // channel collection in `bindJob` keeps running.
                    membershipPollJob?.cancel()
                    runCatching { backend.reconnectBackend() }
                    _state.value = _state.value.copy(working = false, leftGroup = true, notice = "You left the group")
                }
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = left.message)
            }
        }
    }

    fun clearNotice() {
        // Clears both messages at once, so dismissing a notice also drops any error.
        _state.value = _state.value.copy(notice = null, error = null)
    }

    private fun startMembershipPolling(groupId: String) {
        membershipPollJob?.cancel()
        membershipPollJob = viewModelScope.launch {
            // The loop waits before its first reload, because `bind` has already loaded the info
            // with the spinner. Cancelling the job ends it at `delay` or at the `isActive` check.
            while (isActive) {
                delay(MEMBERSHIP_RECONCILE_MS)
                // Skipped while an action runs, so a poll does not overwrite state in the middle
                // of a mutation. That mutation reloads the info itself when it succeeds.
                if (!_state.value.working) refreshRemote(groupId, showLoading = false)
            }
        }
    }

    private suspend fun refreshRemote(groupId: String, showLoading: Boolean) {
        // A visible load also clears any old error. Background loads leave the screen unchanged
        // until a result arrives.
        if (showLoading) _state.value = _state.value.copy(loading = true, error = null)
        when (val loaded = groups.info(groupId)) {
            is RemoteResult.Success -> {
                // The stored avatar path is turned into a signed URL on every successful load,
                // polled ones included.
                val avatarUrl = avatars.signedUrl(loaded.value.avatarPath)
                _state.value = _state.value.copy(
                    loading = false,
                    info = loaded.value,
                    avatarUrl = avatarUrl,
                    error = null,
                )
            }
            is RemoteResult.Failure -> {
                // A failed background load stays silent while earlier info is shown. The error is
                // surfaced only for a visible load or when there is nothing to display.
                if (showLoading || _state.value.info == null) {
                    _state.value = _state.value.copy(loading = false, error = loaded.message)
                }
            }
        }
    }

    /**
     * Shared flow for actions whose only result is success or failure: resolve the group id,
     * reject the action while another runs, then run `work` with that id.
     */
    private fun mutate(
        work: suspend (String) -> RemoteResult<Unit>,
        success: String,
    ) {
        val channel = _state.value.channel ?: return
        val groupId = channel.remoteConversationId ?: return
        if (_state.value.working) return
        viewModelScope.launch {
            _state.value = _state.value.copy(working = true, error = null, notice = null)
            when (val result = work(groupId)) {
                is RemoteResult.Success -> {
                    // After success the backend is reconnected and the info reloaded before
                    // `working` is cleared and the notice set, so the notice appears next to the
                    // updated data.
                    runCatching { backend.reconnectBackend() }
                    refreshRemote(groupId, showLoading = false)
                    _state.value = _state.value.copy(working = false, notice = success, error = null)
                }
                is RemoteResult.Failure -> _state.value = _state.value.copy(working = false, error = result.message)
            }
        }
    }

    companion object {
        /**
         * Interval between background reloads, in milliseconds (5 seconds).
         */
        private const val MEMBERSHIP_RECONCILE_MS = 5_000L
    }
}
