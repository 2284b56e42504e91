/*
 * Merges eight source flows into one BackendStatus stream by handing them to combine, which emits
 * again whenever any source emits, once every source has emitted at least once. Each value is cast
 * by its position in the array, so callers must pass the flows in this order: auth, realtime,
 * identity, contacts, conversations, channels, diagnostic, pending count. Whether the backend is
 * configured is read from the repository's validator during each emission, not taken from a flow.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.domain.model.LocalIdentity
import com.evterio.comm.domain.model.RealtimeState
import com.evterio.comm.domain.model.SupabaseAuthState
import com.evterio.comm.domain.repository.BackendStatus
import com.evterio.comm.domain.repository.SafeDiagnostic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import com.evterio.comm.domain.model.SupabaseAuthInfo

internal class BackendStatusFlow(
    private val flows: Array<Flow<Any?>>,
    private val repository: SupabaseMessagingRepository,
) : Flow<BackendStatus> by (combine(*flows) { values ->
    val auth = values[0] as SupabaseAuthInfo
    val realtime = values[1] as RealtimeState
    val identity = values[2] as LocalIdentity?
    val safeContacts = values[3] as List<*>
    val safeConversations = values[4] as List<*>
    val safeChannels = values[5] as List<*>
    /**
     * Read directly at emission time, so a change here alone does not trigger a new status.
     */
    val configured = repository.validator.configured
    val lastError = values[6] as SafeDiagnostic?
    val pendingAttachments = values[7] as Long?
    BackendStatus(
        configured = configured,
        authenticated = auth.remoteUserId != null &&
            !auth.anonymous && auth.state == SupabaseAuthState.Authenticated,
        remoteUserId = auth.remoteUserId,
        sessionStatus = auth.state.name,
        profileSynced = identity?.remoteProfileSynced == true,
        deviceRegistered = identity?.remoteDeviceRegistered == true,
        realtimeConnected = realtime == RealtimeState.Connected,
        realtimeState = realtime,
        remoteConversations = safeConversations.size,
        trustedRemoteContacts = safeContacts.filterIsInstance<ContactEntity>().count {
            // filterIsInstance drops any element that is not a ContactEntity, and a contact is
            // counted only if it has a remote id and its trust status is exactly "Trusted".
            it.remoteUserId != null && it.trustStatus == "Trusted"
        },
        lastError = lastError?.message ?: auth.lastError,
        lastDiagnostic = lastError,
    )
})
