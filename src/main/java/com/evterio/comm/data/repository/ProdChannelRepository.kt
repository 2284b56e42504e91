/*
 * Implements the channel repository on top of local DAOs and remote messaging sources. Reads are
 * exposed as flows that map database rows to domain models; the dashboard combines five tables
 * into one summary. Writes go to the database first and then to the remote side: group creation
 * writes rows locally and then calls the server, and deletion hides the conversation remotely
 * before removing local rows. Multi-table writes run inside Room transactions.
 */
package com.evterio.comm.data.repository

import android.content.Context
import androidx.room.withTransaction
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.ChannelMemberDao
import com.evterio.comm.data.local.dao.ContactDao
import com.evterio.comm.data.local.dao.DeviceDao
import com.evterio.comm.data.local.dao.EmergencyCheckInDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ChannelMemberEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.sync.OutboxWorker
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.Dashboard
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.channelTypeOf
import com.evterio.comm.domain.model.trustStatusOf
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.ConversationRemoteDataSource
import com.evterio.comm.domain.repository.GroupCreation
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * The dashboard re-emits whenever any of the five flows changes. The last check-in is the category
 * of the first emergency row, or "No check-in" when there are none. Contacts are counted by
 * comparing their stored trust strings with "Trusted" and "Pending".
 */
class ProdChannelRepository @Inject constructor(private val channels:ChannelDao,private val members:ChannelMemberDao,private val outbox:OutboxMessageDao,private val emergency:EmergencyCheckInDao,private val devices:DeviceDao,private val contacts:ContactDao,private val remote:ConversationRemoteDataSource,private val remoteMessaging:RemoteMessagingRepository,private val database:InRangeDatabase,@param:ApplicationContext private val context:Context):ChannelRepository{override fun channels()=channels.observeAll().map{e->e.map{it.domain()}};override fun channel(id:String)=combine(channels.observe(id),members.observe(id)){c,m->c?.domain(m.map{it.contactId})};override fun dashboard(): Flow<Dashboard> = combine(channels.observeAll(), outbox.count(), emergency.observeAll(), devices.observeAll(), contacts.observeAll()){c,p,e,d,ct->Dashboard(activeChannels=c.size,queued=p,lastCheckIn=e.firstOrNull()?.category ?: "No check-in",trustedDevices=d.count{it.trusted},trustedContacts=ct.count{it.trustStatus=="Trusted"},pendingContacts=ct.count{it.trustStatus=="Pending"})}
    /**
     * An existing direct channel is reused only when it has a non-blank remote conversation id.
     * Otherwise the remote call is made, and its success value is returned. A missing contact or a
     * remote failure throws instead of returning.
     */
    override suspend fun createDirect(name:String,ownerId:String,contactId:String):String = channels.getDirectForContact(contactId)?.takeIf { !it.remoteConversationId.isNullOrBlank() }?.id ?: (when(val response=remote.createOrGetDirect(contacts.get(contactId)?.domain() ?: error("Contact unavailable"))){is RemoteResult.Success->response.value;is RemoteResult.Failure->error(response.message)})
    /**
     * Member ids are de-duplicated first. For example, [a, a, b] becomes [a, b], and if b has no
     * contact row the snapshot size of 1 ≠ 2, so the call fails before anything is written. After
     * the remote call, a retryable failure keeps the pending rows, queues the outbox worker and
     * reports success with pendingSync=true. A non-retryable failure deletes the rows again and
     * returns the failure.
     */
    override suspend fun createGroup(name:String,description:String,ownerId:String,memberIds:List<String>):RemoteResult<GroupCreation>{val id=UUID.randomUUID().toString();val now=System.currentTimeMillis();val ids=memberIds.distinct();val contactsSnapshot=ids.mapNotNull{contacts.get(it)};if(contactsSnapshot.size!=ids.size || !contactsSnapshot.all{it.trustStatus=="Trusted"})return RemoteResult.Failure("GROUP_MEMBER_NOT_TRUSTED","Select only trusted contacts",false);database.withTransaction{channels.upsert(ChannelEntity(id=id,name=name,secret=true,type="PrivateGroup",description=description,ownerId=ownerId,createdAt=now,pendingSync=true));members.upsertAll(contactsSnapshot.map{ChannelMemberEntity(id,it.id,now,it.remoteUserId)})};return when(val r=remoteMessaging.createGroupConversation(id,name,contactsSnapshot.map{it.id})){is RemoteResult.Success->{channels.markGroupRemote(id,r.value,System.currentTimeMillis());RemoteResult.Success(GroupCreation(id,pendingSync=false))};is RemoteResult.Failure->if(r.retryable){OutboxWorker.enqueue(context);RemoteResult.Success(GroupCreation(id,pendingSync=true))}else{database.withTransaction{members.deleteForChannel(id);channels.get(id)?.let{channels.delete(it)}};r}}}

    override suspend fun delete(id:String):Boolean{
        val channel=channels.get(id)?:return false
        val remoteId=channel.remoteConversationId
        // Channels that were never linked remotely skip the server call. A linked channel is kept
        // locally whenever the remote hide does not succeed.
        if(!remoteId.isNullOrBlank()){
            val remoteResult=remote.hideForCurrentUser(remoteId)
            if(remoteResult !is RemoteResult.Success)return false
        }
        // Cached attachment files are removed outside the transaction, one by one. Any error is
        // swallowed so that one bad path cannot stop the deletion.
        database.attachmentDao().rowsForChannel(id).forEach{attachment->
            attachment.encryptedCachePath?.let{path->
                runCatching{
                    val file=File(path)
                    if(file.exists())file.delete()
                }
            }
        }
        // Message rows are read before their table is cleared, so their ids are still available
        // for deleting outbox entries.
        val messageRows=database.messageDao().rowsForChannel(id)
        // Dependent rows are removed before the channel row, and all of it commits or rolls back
        // together.
        database.withTransaction{
            messageRows.forEach{outbox.deleteForMessage(it.id)}
            database.attachmentDao().deleteForChannel(id)
            database.messageDao().deleteForChannel(id)
            members.deleteForChannel(id)
            channels.delete(channel)
        }
        return true
    }

    /**
     * Member ids default to empty because the channel list does not load members.
     */
    private fun ChannelEntity.domain(m:List<String> = emptyList())=Channel(id,name,secret,unread,channelTypeOf(type),description,ownerId,createdAt,pendingSync,m,remoteConversationId,remoteContactId,lastRemoteSyncAt)
    private fun ContactEntity.domain()=InRangeContact(
        id=id,
        deviceId=deviceId,
        callsign=callsign,
        displayName=displayName,
        publicIdentityKey=publicIdentityKey,
        keyFingerprint=keyFingerprint,
        trustStatus=trustStatusOf(trustStatus),
        createdAt=createdAt,
        remoteUserId=remoteUserId,
        keyAlgorithm=keyAlgorithm,
        keyVersion=keyVersion,
        lastRemoteSyncAt=lastRemoteSyncAt,
        isFavorite=isFavorite,
        isIce=isIce,
        privateNickname=privateNickname,
        anonId=anonId,
        username=username
    )
}
