package com.evterio.comm.data.remote

import com.evterio.comm.core.security.DeviceEncryptionManager
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.core.settings.ChatPreferencesStore
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.MessageAttachmentDao
import com.evterio.comm.data.local.dao.MessageDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.sync.DisappearingMessageScheduler
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.CryptoManager
import com.evterio.comm.domain.repository.DeviceRemoteDataSource
import com.evterio.comm.domain.repository.MessageRemoteDataSource
import com.evterio.comm.domain.repository.ReceiptRemoteDataSource

import io.github.jan.supabase.SupabaseClient

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Supabase-backed [MessageRemoteDataSource]. Receives the client, auth, local storage,
 * remote sources and security collaborators through its constructor.
 */
@Singleton
class SupabaseMessageRemoteDataSource @Inject constructor(
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val identityManager: LocalIdentityManager,
    private val messages: MessageDao,
    private val outbox: OutboxMessageDao,
    private val channels: ChannelDao,
    private val channelMembers: ChannelMemberDao,
    private val contacts: ContactDao,
    private val deviceRemote: DeviceRemoteDataSource,
    private val conversationRemote: ConversationRemoteDataSource,
    private val crypto: CryptoManager,
    private val encryption: DeviceEncryptionManager,
    private val receipts: ReceiptRemoteDataSource,
    private val attachments: MessageAttachmentDao,
    private val disappearing: DisappearingMessageScheduler,
    private val chatPreferencesStore: ChatPreferencesStore,
    private val incomingReadCursors: IncomingReadCursorStore
) : MessageRemoteDataSource {
}
