/*
 * Opens the database through DependencyModule.database before each case and closes it after, then
 * exercises the DAOs against it. Covered areas are schema version and tables, messages, outbox,
 * channels, pairing requests, local identity, contacts, trusted devices, attachments and emergency
 * check-ins. Each case writes rows through one DAO and reads them back through that DAO's queries.
 * This pins what the queries return, such as order, filtering and counts, rather than how they are
 * written.
 */
package com.evterio.comm.data.local

import android.app.Application
import com.evterio.comm.app.DependencyModule
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ChannelEntity
import com.evterio.comm.data.local.entity.ContactEntity
import com.evterio.comm.data.local.entity.EmergencyCheckInEntity
import com.evterio.comm.data.local.entity.LocalIdentityEntity
import com.evterio.comm.data.local.entity.MessageAttachmentEntity
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.data.local.entity.OutboxMessageEntity
import com.evterio.comm.data.local.entity.PairingRequestEntity
import com.evterio.comm.data.local.entity.TrustedDeviceEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The local store as the app opens it (DependencyModule.database) and the DAOs the jobs use. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStoreTest {
    /**
     * Set in open() so every case uses a database opened the same way the app opens it.
     */
    private lateinit var db: InRangeDatabase

    @Before
    fun open() {
        db = DependencyModule.database(RuntimeEnvironment.getApplication())
    }

    @After
    fun close() = db.close()

    /**
     * Sender, ciphertext bytes and the last field are fixed; only id, channel, direction, status
     * and time vary between rows.
     */
    private fun message(id: String, channel: String, outgoing: Boolean, status: String, at: Long) =
        MessageEntity(id, channel, "sender", byteArrayOf(1, 2, 3), at, outgoing, status, "Off")

    @Test
    fun freshDatabaseOpensAtTheCurrentVersionWithEveryTable() {
        val sqlite = db.openHelper.writableDatabase
        // Version 9 has to move with the schema version. containsAll lets through extra tables,
        // such as SQLite's or Room's own bookkeeping tables.
        assertEquals(9, sqlite.version)
        val tables = sqlite.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.getString(0)) }
        }
        val expected = listOf(
            "users", "devices", "channels", "channel_members", "messages", "outbox_messages", "emergency_check_ins",
            "local_identity", "contacts", "trusted_devices", "pairing_requests", "message_attachments",
        )
        // The failure message lists the missing table names as a set difference.
        assertTrue("missing ${expected - tables}", tables.containsAll(expected))
    }

    @Test
    fun messagesRoundTripAndIncomingUnreadClearsOnRead() = runBlocking {
        val dao = db.messageDao()
        dao.insert(message("m1", "c1", outgoing = false, status = "Delivered", at = 1_000))
        dao.insert(message("m2", "c1", outgoing = true, status = "Sent", at = 2_000))
        // Rows come back oldest first: m1 at 1_000 before m2 at 2_000.
        assertEquals(listOf("m1", "m2"), dao.observe("c1").first().map { it.id })
        // Only m1 is incoming and unread; outgoing m2 does not count.
        assertEquals(1, dao.unreadIncomingCountForChannel("c1"))

        // markRemote gives m2 the remote id r2, which markDelivered and getByRemoteId then look it
        // up by.
        dao.markRemote("m2", "Sent", "r2")
        dao.markDelivered("r2", "Delivered", 3_000)
        assertEquals("Delivered", dao.getByRemoteId("r2")?.status)
        // Marking c1 read at 4_000 leaves no unread incoming message in any channel.
        dao.markChannelRead("c1", "Read", 4_000)
        assertEquals(0, dao.unreadIncomingCount())

        // An edit stores the new body and the revision number 2 that it carries.
        dao.applyRemoteEdit("m1", byteArrayOf(9), 5_000, 2)
        assertEquals(2, dao.get("m1")?.editRevision)
        dao.deleteById("m1")
        assertNull(dao.get("m1"))
    }

    @Test
    fun recentUnreadIncomingGivesTheNewestIncomingFirst() = runBlocking {
        val dao = db.messageDao()
        dao.insert(message("a", "c1", outgoing = false, status = "Delivered", at = 1_000))
        dao.insert(message("b", "c1", outgoing = false, status = "Delivered", at = 2_000))
        dao.insert(message("c", "c1", outgoing = true, status = "Sent", at = 3_000))
        // c is outgoing, so it is left out. b at 2_000 comes before a at 1_000, and the limit of 5
        // is above the count.
        assertEquals(listOf("b", "a"), dao.recentUnreadIncoming("c1", 5).map { it.id })
    }

    @Test
    fun outboxKeepsFailuresOutOfPendingUntilManualRetry() = runBlocking {
        val dao = db.outboxDao()
        dao.insert(OutboxMessageEntity(id = "o1", messageId = "m1", createdAt = 1))
        assertEquals(1, dao.count().first())
        // A permanent failure keeps o1 out of pending, whatever nextAttemptAt says.
        dao.recordFailure("o1", "NETWORK", nextAttemptAt = 10, permanent = true)
        assertTrue(dao.pending().isEmpty())
        // A manual retry, looked up by message id, resets attempts to 0 and returns the row to
        // observePending.
        dao.resetForManualRetry("m1")
        assertEquals(0, dao.getForMessage("m1")?.attempts)
        assertEquals(listOf("o1"), dao.observePending().first().map { it.id })
        // Deleting by message id empties the outbox, and the count flow shows 0.
        dao.deleteForMessage("m1")
        assertEquals(0, dao.count().first())
    }

    @Test
    fun channelsCountUnreadAndFindTheDirectChannelOfAContact() = runBlocking {
        val dao = db.channelDao()
        dao.upsert(ChannelEntity(id = "c1", name = "Alpha", secret = false, type = "Direct", remoteContactId = "k1"))
        dao.upsert(ChannelEntity(id = "c2", name = "Team", secret = false))
        // Unread starts at 0: c1 goes to 1 and c2 is set to 3, for a total of 4. Clearing c2 then
        // leaves 1.
        dao.incrementUnread("c1")
        dao.setUnread("c2", 3)
        assertEquals(4, dao.observeTotalUnread().first())
        // The direct channel is found by its remoteContactId, k1.
        assertEquals("c1", dao.getDirectForContact("k1")?.id)
        dao.clearUnread("c2")
        assertEquals(1, dao.observeTotalUnread().first())
        // Deleting the entity fetched by id leaves only c2.
        dao.delete(dao.get("c1")!!)
        assertEquals(listOf("c2"), dao.observeAll().first().map { it.id })
    }

    @Test
    fun pairingRequestsCountOnlyIncomingPending() = runBlocking {
        val dao = db.pairingRequestDao()
        // Both requests are Pending, but only p1 is Incoming, so the count is 1. pendingFor finds
        // a request by its remote user id.
        val incoming = PairingRequestEntity("p1", "payload", null, "Pending", 1, direction = "Incoming", remoteUserId = "u1")
        dao.upsert(incoming)
        dao.upsert(PairingRequestEntity("p2", "payload", null, "Pending", 2, direction = "Outgoing", remoteUserId = "u2"))
        assertEquals(1, dao.observeIncomingPendingCount().first())
        assertEquals("p1", dao.pendingFor("u1")?.id)
        // An upsert with the same id replaces the row, and Accepted drops the count to 0.
        dao.upsert(incoming.copy(status = "Accepted"))
        assertEquals(0, dao.incomingPendingCount())
        // Deleting p1 leaves the outgoing p2.
        dao.delete(incoming)
        assertEquals(listOf("p2"), dao.observeAll().first().map { it.id })
    }

    @Test
    fun identityContactsDevicesAttachmentsAndCheckInsRoundTrip() = runBlocking {
        db.localIdentityDao().upsert(
            LocalIdentityEntity(userId = "u", deviceId = "d", callsign = "ZULU", displayName = "Me", deviceName = "Phone", installedAt = 1, publicIdentityKey = "pk", keyFingerprint = "fp"),
        )
        // After an upsert, observe emits the stored row. clear then removes it, so get returns
        // null.
        assertEquals("ZULU", db.localIdentityDao().observe().first()?.callsign)
        db.localIdentityDao().clear()
        assertNull(db.localIdentityDao().get())

        val contact = ContactEntity("k1", "d1", "ALPHA", "Alpha", "pk", "fp", "Trusted", 1, remoteUserId = "u1")
        db.contactDao().upsert(contact)
        // The contact is found by remoteUserId u1, and its own id is k1.
        assertEquals("k1", db.contactDao().getByRemoteId("u1")?.id)
        db.contactDao().delete(contact)
        assertTrue(db.contactDao().observeAll().first().isEmpty())

        db.trustedDeviceDao().upsert(TrustedDeviceEntity("d1", "u1", "Phone", "pk", "Trusted", 1))
        // rename changes only the name; the owner query still returns a single row.
        db.trustedDeviceDao().rename("d1", "Tablet")
        assertEquals("Tablet", db.trustedDeviceDao().observeForOwner("u1").first().single().name)
        db.trustedDeviceDao().delete("d1")
        assertNull(db.trustedDeviceDao().get("d1"))

        // A view-once attachment row with no consumed time yet.
        val attachment = MessageAttachmentEntity("a1", "m1", "c1", "photo.jpg", "image/jpeg", 10, null, null, null, null, null, true, "queued", 0, 1, viewOnce = true)
        db.attachmentDao().upsert(attachment)
        // markConsumed reports 1 changed row and stores 5 as consumedAt.
        assertEquals(1, db.attachmentDao().markConsumed("a1", 5))
        assertEquals(5L, db.attachmentDao().getForMessage("m1")?.consumedAt)
        // Deleting by message id also removes the row when it is looked up by its attachment id.
        db.attachmentDao().deleteForMessage("m1")
        assertNull(db.attachmentDao().get("a1"))

        // Inserting a check-in makes it show up in observeAll.
        db.emergencyDao().insert(EmergencyCheckInEntity("e1", "SAFE", "ok", 7))
        assertEquals(listOf("e1"), db.emergencyDao().observeAll().first().map { it.id })
    }
}
