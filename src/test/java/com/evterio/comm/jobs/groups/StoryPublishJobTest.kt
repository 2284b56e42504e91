package com.evterio.comm.jobs.groups

import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.str
import standin.device.Mp4HeaderMetadataShadow

/**
 * Publishing a Story (text, a cropped photo and a video, each to the audience chosen), in the app
 * started from its manifest against the backend stand-in, signed up on its account screen: the
 * Settings toggle turns Home on, its own Story disc opens the Updates screen, whose composer is
 * driven by taps and typing, with the pickers answered as the gallery would. Video trimming runs
 * on Media3's Transformer, which needs the platform's codecs and cannot run under Robolectric: the
 * whole clip is kept, and the clip as chosen reaches the upload.
 */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp", shadows = [Mp4HeaderMetadataShadow::class])
class StoryPublishJobTest {
    private val rig = GroupsJobRig(backend)

    @After
    fun close() {
        rig.close()
    }

    private fun audience(update: String) = backend.db.select("comms_update_audience") { it.str("update_id") == update }.map { it.str("user_id") }.toSet()

    /** From Home's own Story disc (or on the Updates screen) to the Updates screen's composer. */
    private fun newUpdate(fromHome: Boolean = true) {
        if (fromHome) rig.tap("Add story")
        rig.tap("New update")
        rig.await("the composer") { "Share" in rig.probe.dialogLabels() }
    }

    private fun share(body: String) {
        rig.tap("Share")
        rig.await("the story in the feed") { "Share" !in rig.probe.dialogLabels() && body in rig.labels() }
    }

    @Test
    fun j46TextPhotoAndVideoStoriesReachTheirAudience() {
        rig.signUpOnScreen("Ann")
        val bob = rig.person("Bob")
        val cara = rig.person("Cara")
        rig.trust(bob)
        rig.trust(cara)
        rig.openHome()

        // A text story for the selected contact only; with no recipient ticked Share stays off.
        newUpdate()
        rig.probe.type("Message", "Coffee at six")
        rig.tap("Selected contacts")
        rig.tap("Bob")
        rig.tap("Cara")
        assertFalse(rig.enabled("Share"))
        rig.tap("Bob")
        share("Coffee at six")
        val text = backend.db.first("comms_updates") { it.str("body") == "Coffee at six" }!!
        assertEquals("text", text.str("media_kind"))
        assertEquals(setOf(bob.id), audience(text.str("id")!!))
        val bobSees = rig.rpcAs(bob, "list_contact_updates_v2", "p_limit" to 50) as JsonArray
        assertEquals("Coffee at six", bobSees.single().jsonObject["body"]!!.jsonPrimitive.content)
        assertTrue((rig.rpcAs(cara, "list_contact_updates_v2", "p_limit" to 50) as JsonArray).isEmpty())

        // A photo picked through the document picker, cropped to a square, for every contact.
        val photo = File(rig.application.cacheDir, "shared/pick/harbour.jpg").apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply { drawColor(Color.GREEN); drawRect(0f, 0f, 100f, 400f, Paint().apply { color = Color.RED }) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        newUpdate(fromHome = false)
        rig.tap("Photo")
        rig.pick(photo)
        rig.await("the prepared photo") { rig.labels().any { it.startsWith("Selected: image/") } }
        val before = rig.labels().single { it.startsWith("Selected: image/") }
        rig.tap("Crop")
        rig.await("the cropped photo") { rig.labels().any { it.startsWith("Selected: image/") && it != before } }
        rig.probe.type("Message", "Harbour at dawn")
        share("Harbour at dawn")
        assertTrue("Photo update" in rig.labels())
        val posted = backend.db.first("comms_updates") { it.str("body") == "Harbour at dawn" }!!
        assertEquals("photo", posted.str("media_kind"))
        assertEquals("published", posted.str("status"))
        val stored = backend.storage.objects["comms-update-media/${posted.str("media_path")}"]!!.bytes
        val square = BitmapFactory.decodeByteArray(stored, 0, stored.size)
        assertEquals(square.width, square.height)
        assertEquals(setOf(bob.id, cara.id), audience(posted.str("id")!!))
        // Ann's feed shows both as her own stories.
        assertEquals(2, rig.labels().count { it == "YOUR STORY" })

        // A picked clip: its length is read from the file, a backwards trim range is refused and
        // the clip kept, and it reaches the upload for Bob alone. With a clip prepared, the
        // composer and its trim controls keep Compose measuring and placing without end under
        // Robolectric (the looper never idles), so these choices run on the Updates view model.
        val clip = File(rig.application.cacheDir, "shared/pick/quay.mp4").apply { parentFile!!.mkdirs() }
        clip.writeBytes(Mp4HeaderMetadataShadow.mp4(durationMs = 8_000))
        val vm = rig.viewModel<UpdatesViewModel>()
        rig.activity.lifecycleScope.launch { vm.contacts.collect {} }
        rig.await("the contacts") { vm.contacts.value.size == 2 }
        vm.prepareSelectedMedia(FileProvider.getUriForFile(rig.application, rig.application.packageName + ".files", clip))
        rig.await("the prepared clip") { !vm.mediaBusy.value && (vm.preparedMedia.value != null || vm.message.value != null) }
        val prepared = vm.preparedMedia.value!!
        assertEquals("video" to 8_000L, prepared.kind to prepared.durationMs)
        vm.trimVideo(5_000, 3_000)
        rig.await("the refusal") { !vm.mediaBusy.value && vm.message.value != null }
        assertEquals("Invalid trim range.", vm.message.value)
        vm.trimVideo(0, 8_000)
        rig.await("the whole clip kept") { !vm.mediaBusy.value && vm.message.value == null }
        assertEquals(prepared, vm.preparedMedia.value)
        var published = false
        vm.publish("Quay at night", "selected", setOf(bob.id)) { published = true }
        rig.await("the video story") { published || vm.message.value != null }
        val video = backend.db.first("comms_updates") { it.str("body") == "Quay at night" }!!
        assertEquals("video", video.str("media_kind"))
        assertEquals("published", video.str("status"))
        assertTrue(video.str("media_path")!!.endsWith(".mp4"))
        assertNotNull(backend.storage.objects["comms-update-media/${video.str("media_path")}"])
        assertEquals(setOf(bob.id), audience(video.str("id")!!))
        fun bodies(person: GroupsJobRig.Person) = (rig.rpcAs(person, "list_contact_updates_v2", "p_limit" to 50) as JsonArray).map { it.jsonObject["body"]!!.jsonPrimitive.content }
        assertTrue("Quay at night" in bodies(bob))
        assertEquals(listOf("Harbour at dawn"), bodies(cara))
    }

    companion object {
        @ClassRule @JvmField val server = StandInServerRule()
        private val backend get() = server.backend
    }
}
