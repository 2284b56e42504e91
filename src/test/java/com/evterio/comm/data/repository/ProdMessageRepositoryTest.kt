/*
 * Tests ProdMessageRepository over MessagingFixture's database. A reflection proxy stands in for
 * RemoteMessagingRepository and accepts only sendReadReceipt. insert writes MessageEntity rows
 * directly, with the body passed through the fixture's reversible crypto. statuses maps each
 * message id in c1 to the status the repository shows. Setting f.settings switches read receipts
 * between assertions without rebuilding the repository.
 */
package com.evterio.comm.data.repository

import android.app.Application
import com.evterio.comm.data.local.entity.MessageEntity
import com.evterio.comm.domain.model.MessageStatus
import com.evterio.comm.domain.model.Settings
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** How stored receipts become the status a chat shows, and when reading a chat sends receipts. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProdMessageRepositoryTest {
    /**
     * Each test gets a new fixture with its own database, which tearDown closes.
     */
    private val f = MessagingFixture(RuntimeEnvironment.getApplication())
    private val readReceipts = mutableListOf<String>()

    /** Only read receipts reach the backend in these tests; they return at once. */
    private val remote = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(RemoteMessagingRepository::class.java)) { _, method, args ->
        check(method.name == "sendReadReceipt") { "unexpected call ${method.name}" }
        readReceipts += args[0] as String
        RemoteResult.Success(Unit)
    } as RemoteMessagingRepository
    private val repository = f.messages(remote)

    @After fun tearDown() = f.close()

    /**
     * Defaults are channel c1 and timestamp 1,000, and remoteId, deliveredAt and readAt are null
     * unless a test sets them.
     */
    private suspend fun insert(
        id: String,
        outgoing: Boolean,
        status: String,
        remoteId: String? = null,
        deliveredAt: Long? = null,
        readAt: Long? = null,
        channel: String = "c1",
        timestamp: Long = 1_000,
    ) = f.db.messageDao().insert(
        MessageEntity(id, channel, "s", f.crypto.encryptMessage("hi"), timestamp, outgoing, status, "Off", null, remoteId, deliveredAt, readAt),
    )

    /**
     * first() takes the list as it stands when called and stops collecting.
     */
    private suspend fun statuses() = repository.messages("c1").first().associate { it.id to it.status }

    /**
     * A Queued message with a remote id shows Sent, deliveredAt shows Delivered and readAt shows
     * Read; Failed stays Failed despite readAt, and an incoming message keeps Delivered.
     */
    @Test fun `outgoing status follows the stored receipts, and a read shows only with read receipts on`() = runBlocking {
        insert("accepted", outgoing = true, status = "Queued", remoteId = "r1")
        insert("delivered", outgoing = true, status = "Sent", deliveredAt = 5)
        insert("read", outgoing = true, status = "Sent", readAt = 6)
        insert("failed", outgoing = true, status = "Failed", readAt = 6)
        insert("incoming", outgoing = false, status = "Delivered", readAt = 6)

        assertEquals(
            mapOf(
                "accepted" to MessageStatus.Sent,
                "delivered" to MessageStatus.Delivered,
                "read" to MessageStatus.Read,
                "failed" to MessageStatus.Failed,
                "incoming" to MessageStatus.Delivered,
            ),
            statuses(),
        )
        // With read receipts off, the readAt on "read" no longer shows, and it reads Delivered.
        f.settings.value = Settings(readReceipts = false)
        assertEquals(MessageStatus.Delivered, statuses()["read"])
    }

    @Test fun `reading a chat sends a receipt per unread incoming message, and none with receipts off`() = runBlocking {
        // Timestamp 0 keeps the cross-device read cursor, which needs a signed-in backend, out of this.
        insert("unread", outgoing = false, status = "Delivered", remoteId = "r-unread", timestamp = 0)
        // Excluded for different reasons: already Read, no remote id, and outgoing; so markRead
        // should send only r-unread.
        insert("already-read", outgoing = false, status = "Read", remoteId = "r-read", timestamp = 0)
        insert("local-only", outgoing = false, status = "Delivered", timestamp = 0)
        insert("mine", outgoing = true, status = "Sent", remoteId = "r-mine", timestamp = 0)
        repository.markRead("c1")
        assertEquals(listOf("r-unread"), readReceipts)

        f.settings.value = Settings(readReceipts = false)
        // After receipts are turned off, an unread incoming message in c2 sends nothing and the
        // list is unchanged.
        insert("quiet", outgoing = false, status = "Delivered", remoteId = "r-quiet", channel = "c2", timestamp = 0)
        repository.markRead("c2")
        assertEquals(listOf("r-unread"), readReceipts)
    }
}
