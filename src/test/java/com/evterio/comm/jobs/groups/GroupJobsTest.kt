package com.evterio.comm.jobs.groups

import android.graphics.Bitmap
import android.graphics.Color
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.feature.channels.CreateGroupViewModel
import com.evterio.comm.feature.channels.GroupDetailsViewModel
import com.evterio.comm.feature.communities.CommunitiesViewModel
import java.io.ByteArrayOutputStream
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn
import standin.backend.str

/**
 * J42 (create a group) through the app's own CreateGroupViewModel from its Hilt component, signed
 * in against the backend stand-in; the group is read back as its other member sees it.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun member(conversation: String, user: String) = backend.db.first("conversation_members") {
        it.str("conversation_id") == conversation && it.str("user_id") == user
    }

    /** Creates a group of the user and [members] through the create screen's ViewModel; answers (local id, remote id). */
    private fun createGroup(name: String, vararg members: GroupsJobRig.Person, communityId: String? = null): Pair<String, String> {
        val create = rig.viewModel<CreateGroupViewModel>()
        create.consumeCreatedId()
        create.create(name, "Harbour crew", members.map { it.id }.toSet(), communityId)
        settle { create.createdId.value != null || create.error.value != null }
        assertNull(create.error.value)
        val channelId = create.createdId.value!!
        val channel = runBlocking { rig.database.channelDao().get(channelId) }!!
        return channelId to channel.remoteConversationId!!
    }

    private fun png(): ByteArray {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun j42AGroupIsCreatedForItsMembers() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        rig.trust(bob)

        val (_, remote) = createGroup("Night shift", bob)
        // Bob, from his own account, sees the group and himself in it.
        val seen = rig.http("GET", "/rest/v1/conversations?select=*&id=eq.$remote", bob.token) as JsonArray
        assertEquals("Night shift", seen.single().jsonObject["title"]!!.jsonPrimitive.content)
        assertEquals("group", seen.single().jsonObject["type"]!!.jsonPrimitive.content)
        val rows = rig.http("GET", "/rest/v1/conversation_members?select=*&conversation_id=eq.$remote", bob.token) as JsonArray
        assertEquals(setOf(rig.me.id, bob.id), rows.map { it.jsonObject["user_id"]!!.jsonPrimitive.content }.toSet())

    }

    companion object {
        private lateinit var backend: BackendStandIn

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStandIn.start()
            System.setProperty("comm.endpoint", backend.url)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            System.clearProperty("comm.endpoint")
            backend.stop()
        }
    }
}
