package com.evterio.comm.jobs.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
 * J63: on the profile screen the user saves a display name (a blank one is refused), a username
 * (callsign; a taken one is refused before saving), an about line, and picks then removes a
 * profile photo (shown on the screen once saved). Each is stored on the backend for this account.
 */
class ProfileTest : AccountAppFixture() {
    @Test
    fun nameUsernameAboutAndPhotoAreSaved() {
        goOnline()
        launch(opening("profile"))
        waitFor("the account screen") { onAccountScreen() }
        runBlocking { auth.ensureAuthenticated() }
        val userId = signUpAndUnlock("profile.user@mail.example", "PROFILE1", "Profile User")
        waitForLabel("PROFILE")
        // The app reconnects once signed in; the profile waits for this phone to be registered.
        waitFor("this phone registered") { runBlocking { application.localIdentityManager.identity.first() }?.remoteDeviceRegistered == true }
        probe.frames()
        fun profile() = backend.db.first("profiles") { it.str("id") == userId }

        type("Display name", "   ")
        tapNth("SAVE", 0)
        waitForLabel("Display name cannot be empty")
        type("Display name", "Ann Field")
        tapNth("SAVE", 0)
        waitFor("the saved name") { profile()?.str("display_name") == "Ann Field" }
        // After a save the app reconnects (the profile feeds this phone's identity) before it takes the next one.
        waitFor("the reconnect after saving") { enabled("SAVE", 1) }

        backend.db.insert("profiles", obj("id" to standin.backend.uuid(), "callsign" to "TAKENCALL", "display_name" to "Someone"))
        type("Username", "takencall")
        waitForLabel("Username already taken")
        type("Username", "ANNFIELD")
        waitForLabel("Username available")
        tapNth("SAVE", 1)
        waitFor("the saved callsign") { profile()?.str("callsign") == "ANNFIELD" }
        waitFor("the reconnect after saving") { enabled("SAVE", 2) }

        type("About", "Out on the ridge   this week")
        tapNth("SAVE", 2)
        waitFor("the saved about") { profile()?.str("about") == "Out on the ridge this week" }

        // The photo picker returns a picture; it is uploaded to the user's folder and set on the profile.
        val picture = File(application.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture)
        tapLast("CHANGE PHOTO")
        val picker = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("the photo picker was not opened")
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitFor("the saved photo") { profile()?.str("avatar_path") != null }
        val avatar = profile()?.str("avatar_path")!!
        assertTrue(avatar.startsWith("$userId/avatar-"))
        assertTrue(backend.storage.exists("profile-avatars", avatar))
        waitForLabel("Profile photo")

        waitFor("the photo saved on the phone") { enabled("REMOVE PHOTO") }
        tapLast("REMOVE PHOTO")
        waitFor("the removed photo") { profile()?.str("avatar_path") == null }
        assertNull(profile()?.str("avatar_path"))
        waitFor("the object deleted") { !backend.storage.exists("profile-avatars", avatar) }
        assertNotNull(profile())
        controller.pause().stop().destroy()
    }
}
