package com.evterio.comm.jobs.account

import android.content.Intent
import android.net.Uri
import com.evterio.comm.domain.model.SupabaseAuthState
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * On the account screen "EMAIL ME A SIGN-IN LINK ONLY" sends a one-time link; opening the
 * link ends in the app's deep link `anonincog://auth-callback#access_token=…`, which MainActivity
 * hands to Supabase, and the app is signed in (and stops at the local lock).
 */
class MagicLinkTest : AccountAppFixture() {
    @Test
    fun theEmailedLinkSignsInThroughTheDeepLink() {
        launch()
        waitFor("the account screen") { onAccountScreen() }
        probe.type("Email", "link.user@mail.example")
        probe.tapLast("EMAIL ME A SIGN-IN LINK ONLY")
        waitFor("the sent message") { labels().any { it.startsWith("Secure access email sent") } }

        val mail = backend.auth.mails.last { it.to == "link.user@mail.example" }
        val connection = URL(mail.link).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location")
        connection.disconnect()
        assertTrue("the link leads to $location", location.startsWith("anonincog://auth-callback#access_token="))

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
        waitFor("the signed-in gate") { auth.state.value.state == SupabaseAuthState.Authenticated && onUnlockScreen() }
        assertEquals(backend.auth.userByEmail("link.user@mail.example")?.id, auth.remoteUserId())
        assertFalse(onAccountScreen())
        controller.pause().stop().destroy()
    }
}
