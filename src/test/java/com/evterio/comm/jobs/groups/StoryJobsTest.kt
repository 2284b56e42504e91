package com.evterio.comm.jobs.groups

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.evterio.comm.app.AppStartRunner
import com.evterio.comm.feature.updates.UpdatesViewModel
import com.evterio.comm.jobs.StandInServerRule
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.str

/**
 * J45 (view contacts' Stories and mark them seen) and J46 (publish a Story: text, and a photo that
 * is cropped, each to the audience chosen) through the app's UpdatesViewModel from its Hilt
 * component, against the backend stand-in. Video trimming runs on Media3's Transformer, which needs
 * the platform's codecs and cannot run under Robolectric; the video path is left to the device.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoryJobsTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun audience(update: String) = backend.db.select("comms_update_audience") { it.str("update_id") == update }.map { it.str("user_id") }.toSet()

    @Test
    fun j45ContactsStoriesAreShownAndMarkedSeen() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        // Bob shares a story with his contacts (Ann); Cara, not a contact, shares one too.
        rig.rpcAs(bob, "create_comms_update_v1", "p_body" to "Fog on the quay", "p_privacy" to "contacts",
            "p_selected_user_ids" to emptyList<String>(), "p_excluded_user_ids" to emptyList<String>())
        rig.rpcAs(cara, "create_comms_update_v1", "p_body" to "Not for Ann", "p_privacy" to "contacts",
            "p_selected_user_ids" to emptyList<String>(), "p_excluded_user_ids" to emptyList<String>())

        val vm = rig.viewModel<UpdatesViewModel>()
        vm.refresh()
        settle { vm.updates.value.isNotEmpty() || vm.message.value != null }
        assertNull(vm.message.value)
        val story = vm.updates.value.single()
        assertEquals("Fog on the quay", story.body)
        assertEquals("Bob", story.authorDisplayName)
        assertEquals(bob.id, story.authorUserId)
        assertFalse(story.seen || story.own)

        vm.markSeen(story)
        settle { vm.updates.value.single().seen }
        assertNotNull(backend.db.first("comms_update_audience") { it.str("update_id") == story.id && it.str("user_id") == rig.me.id }?.str("seen_at"))
        vm.refresh()
        settle { !vm.loading.value }
        assertTrue(vm.updates.value.single().seen)
    }

    @Test
    fun j46TextAndCroppedPhotoStoriesReachTheirAudience() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        rig.trust(cara)
        val vm = rig.viewModel<UpdatesViewModel>()
        rig.activity.lifecycleScope.launch { vm.contacts.collect {} }
        settle { vm.contacts.value.size == 2 }

        // A text story for the selected contact only.
        var done = false
        vm.publish("Coffee at six", "selected", setOf(bob.id)) { done = true }
        settle { done || vm.message.value != null }
        assertNull(vm.message.value)
        val text = backend.db.first("comms_updates") { it.str("body") == "Coffee at six" }!!
        assertEquals("text", text.str("media_kind"))
        assertEquals(setOf(bob.id), audience(text.str("id")!!))
        val bobSees = rig.rpcAs(bob, "list_contact_updates_v2", "p_limit" to 50) as JsonArray
        assertEquals("Coffee at six", bobSees.single().jsonObject["body"]!!.jsonPrimitive.content)
        assertTrue((rig.rpcAs(cara, "list_contact_updates_v2", "p_limit" to 50) as JsonArray).isEmpty())

        // A photo picked through the document picker, cropped to a square, for everyone but Cara.
        val photo = File(rig.application.cacheDir, "shared/pick/harbour.jpg").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.GREEN); drawRect(0f, 0f, 100f, 400f, Paint().apply { color = Color.RED }) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val uri = FileProvider.getUriForFile(rig.application, rig.application.packageName + ".files", photo)
        vm.prepareSelectedMedia(uri)
        settle { !vm.mediaBusy.value && (vm.preparedMedia.value != null || vm.message.value != null) }
        assertNull(vm.message.value)
        vm.cropPhoto()
        settle { !vm.mediaBusy.value }
        assertNull(vm.message.value)
        val cropped = vm.preparedMedia.value!!
        val bounds = android.graphics.BitmapFactory.decodeFile(cropped.file.path)
        assertEquals(bounds.width, bounds.height)

        done = false
        vm.publish("Harbour at dawn", "exclude", setOf(cara.id)) { done = true }
        settle { done || vm.message.value != null }
        assertNull(vm.message.value)
        val posted = backend.db.first("comms_updates") { it.str("body") == "Harbour at dawn" }!!
        assertEquals("photo", posted.str("media_kind"))
        assertEquals("published", posted.str("status"))
        assertTrue(backend.storage.exists("comms-update-media", posted.str("media_path")!!))
        assertEquals(setOf(bob.id), audience(posted.str("id")!!))
        // Ann's own list shows both stories, newest first.
        settle { vm.updates.value.size == 2 }
        assertEquals(listOf("Harbour at dawn", "Coffee at six"), vm.updates.value.map { it.body })
        assertTrue(vm.updates.value.all { it.own })
    }

    /**
     * J46 video: a picked clip is prepared (its length read from the file), a backwards trim range
     * is refused and the clip kept, and the clip as chosen reaches the upload for the audience
     * picked. Media3's Transformer needs the platform's codecs, which Robolectric has not, so the
     * trim itself is left to the device.
     */
    @Test
    @Config(shadows = [Mp4HeaderMetadataShadow::class])
    fun j46AVideoStoryReachesItsAudience() {
        rig.signUp("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        rig.trust(cara)
        val vm = rig.viewModel<UpdatesViewModel>()
        rig.activity.lifecycleScope.launch { vm.contacts.collect {} }
        settle { vm.contacts.value.size == 2 }

        val clip = File(rig.application.cacheDir, "shared/pick/quay.mp4").apply { parentFile!!.mkdirs() }
        clip.writeBytes(Mp4HeaderMetadataShadow.mp4(durationMs = 8_000))
        vm.prepareSelectedMedia(FileProvider.getUriForFile(rig.application, rig.application.packageName + ".files", clip))
        settle { !vm.mediaBusy.value && (vm.preparedMedia.value != null || vm.message.value != null) }
        assertNull(vm.message.value)
        val prepared = vm.preparedMedia.value!!
        assertEquals("video", prepared.kind)
        assertEquals(8_000L, prepared.durationMs)

        // The harmless mistake: an end before the start is refused and the clip stays as it was.
        vm.trimVideo(5_000, 3_000)
        settle { !vm.mediaBusy.value && vm.message.value != null }
        assertEquals("Invalid trim range.", vm.message.value)
        assertEquals(prepared, vm.preparedMedia.value)
        assertTrue(prepared.file.exists())
        // Keeping the whole clip leaves it untouched.
        vm.trimVideo(0, 8_000)
        settle { !vm.mediaBusy.value && vm.message.value == null }
        assertEquals(prepared, vm.preparedMedia.value)

        var done = false
        vm.publish("Quay at night", "selected", setOf(bob.id)) { done = true }
        settle { done || vm.message.value != null }
        assertNull(vm.message.value)
        val posted = backend.db.first("comms_updates") { it.str("body") == "Quay at night" }!!
        assertEquals("video", posted.str("media_kind"))
        assertEquals("published", posted.str("status"))
        assertTrue(posted.str("media_path")!!.endsWith(".mp4"))
        assertTrue(backend.storage.exists("comms-update-media", posted.str("media_path")!!))
        assertEquals(setOf(bob.id), audience(posted.str("id")!!))
        assertFalse(prepared.file.exists())
        val bobSees = (rig.rpcAs(bob, "list_contact_updates_v2", "p_limit" to 50) as JsonArray).single().jsonObject
        assertEquals("video", bobSees["media_kind"]!!.jsonPrimitive.content)
        assertTrue((rig.rpcAs(cara, "list_contact_updates_v2", "p_limit" to 50) as JsonArray).isEmpty())
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
