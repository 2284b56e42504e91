package com.evterio.comm.jobs.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evterio.comm.jobs.goOnline
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.backend.obj
import standin.backend.str

/**
 * On the profile screen (Settings turns the home page on; Home's Profile button) the user
 * saves a display name (a blank one is refused), a username (callsign; a short or taken one is
 * refused, a saved one shown as the server keeps it), an about line, and picks then removes a
 * profile photo (shown on the screen once saved). Each is stored on the backend for this account.
 */
class ProfileTest : AccountAppFixture() {
    @Test
    fun nameUsernameAboutAndPhotoAreSaved() {
        application.goOnline()
        launch()
        waitFor("the account screen") { onAccountScreen() }
        val userId = signUpAndUnlock("profile.user@mail.example", "PROFILE1", "Profile User")
        // The Chats tab reconnects once signed in; the profile waits for this phone to be registered.
        waitFor("this phone registered") { runBlocking { application.localIdentityManager.identity.first() }?.remoteDeviceRegistered == true }
        openProfile()
        waitFor("the profile's buttons") { probe.enabled("SAVE") }
        fun profile() = backend.db.first("profiles") { it.str("id") == userId }

        probe.type("Display name", "   ")
        probe.tapNth("SAVE", 0)
        waitForLabel("Display name cannot be empty")
        probe.type("Display name", "Ann Field")
        probe.tapNth("SAVE", 0)
        waitFor("the saved name") { profile()?.str("display_name") == "Ann Field" }
        // After a save the app reconnects (the profile feeds this phone's identity) before it takes the next one.
        waitFor("the reconnect after saving") { probe.enabled("SAVE", 1) }

        backend.db.insert("profiles", obj("id" to standin.backend.uuid(), "callsign" to "TAKENCALL", "display_name" to "Someone"))
        // The save refuses a name too short, then a taken one, each with its message; neither is stored.
        probe.type("Username", "x")
        probe.tapNth("SAVE", 1)
        waitForLabel("Callsign must be 2–20 characters")
        probe.type("Username", "takencall")
        waitForLabel("Username already taken")
        probe.tapNth("SAVE", 1)
        waitFor("the refused save") { probe.enabled("SAVE", 1) }
        waitForLabel("Username already taken")
        assertEquals("PROFILE1", profile()?.str("callsign"))
        // A valid one is saved as the server keeps it, and the field then shows that form.
        probe.type("Username", "anon-Ann Field")
        waitForLabel("Username available")
        probe.tapNth("SAVE", 1)
        waitFor("the saved callsign") { profile()?.str("callsign") == "ANNFIELD" }
        waitFor("the field showing it") {
            "Current username" in labels() && probe.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "ANNFIELD" }
        }
        waitFor("the reconnect after saving") { probe.enabled("SAVE", 2) }

        probe.type("About", "Out on the ridge   this week")
        probe.tapNth("SAVE", 2)
        waitFor("the saved about") { profile()?.str("about") == "Out on the ridge this week" }

        // The photo picker returns a picture; it is uploaded to the user's folder and set on the profile.
        val picture = File(application.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture)
        probe.tapLast("CHANGE PHOTO")
        val picker = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("the photo picker was not opened")
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor("the saved photo") { profile()?.str("avatar_path") != null }
        val avatar = profile()?.str("avatar_path")!!
        assertTrue(avatar.startsWith("$userId/avatar-"))
        assertTrue(backend.storage.exists("profile-avatars", avatar))
        waitForLabel("Profile photo")

        waitFor("the photo saved on the phone") { probe.enabled("REMOVE PHOTO") }
        probe.tapLast("REMOVE PHOTO")
        waitFor("the removed photo") { profile()?.str("avatar_path") == null }
        assertNull(profile()?.str("avatar_path"))
        waitFor("the object deleted") { !backend.storage.exists("profile-avatars", avatar) }
        assertNotNull(profile())
        controller.pause().stop().destroy()
    }
}
