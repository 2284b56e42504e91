package com.evterio.comm.feature.communities

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * What each Community role may do, as the Community screen offers it: the owner runs everything
 * and alone deletes; an admin edits, adds groups and members and removes plain members; a member
 * only leaves. The Announcements group is never removable.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2600dp")
class CommunityRolesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = CommunityBackend(context)
    private val ann = member("ann", "Ann", "owner")
    private val rita = member("rita", "Rita", "admin")
    private val sam = member("sam", "Sam", "member")

    @After
    fun stop() = backend.close()

    /** The Community screen for a user whose own row is [me]; the others are as given. */
    private fun open(role: String, me: String, vararg others: String): ScreenProbe {
        backend.answers["get_community_info_v1"] = communityInfo(role, me.replace("\"is_you\":false", "\"is_you\":true"), *others)
        val vm = backend.viewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { CommunityDetailsScreen(rememberNavController(), "community-1", vm) }
        return ScreenProbe(activity).apply { frames { layout(); "Leave Community" in labels() } }
    }

    private val managing = listOf("Edit Community", "ADD GROUP", "+ GROUP", "ADD MEMS")
    private val memberActions = setOf("MAKE ADMIN", "REMOVE ADMIN", "TRANSFER OWNERSHIP", "REMOVE")

    private fun ScreenProbe.offered() = dialogLabels().filter { it in memberActions }.toSet()

    @Test
    fun eachRoleIsOfferedItsOwnControls() {
        val owner = open("owner", ann, rita, sam).labels()
        assertTrue(owner.containsAll(managing + "Leave Community" + "Delete Community"))
        // Only the plain group can be unlinked, not Announcements.
        assertEquals(1, owner.count { it == "REMOVE" })

        val admin = open("admin", rita, ann, sam).labels()
        assertTrue(admin.containsAll(managing + "Leave Community"))
        assertEquals(1, admin.count { it == "REMOVE" })
        assertFalse("Delete Community" in admin)

        val plain = open("member", sam, ann, rita).labels()
        assertTrue("Leave Community" in plain)
        assertTrue(plain.none { it in managing || it == "REMOVE" || it == "Delete Community" })
    }

    @Test
    fun anOwnerManagesEveryMemberButOwners() {
        val screen = open("owner", ann, rita, sam)
        screen.tap("Rita")
        assertEquals(setOf("REMOVE ADMIN", "TRANSFER OWNERSHIP", "REMOVE"), screen.offered())
        screen.tap("Sam")
        assertEquals(setOf("MAKE ADMIN", "TRANSFER OWNERSHIP", "REMOVE"), screen.offered())

        // Each choice is confirmed first, then sent for the member tapped.
        screen.tap("MAKE ADMIN")
        assertTrue("Make admin?" in screen.dialogLabels())
        assertTrue(backend.calls("set_community_member_role_v1").isEmpty())
        screen.tap("MAKE ADMIN")
        screen.frames { backend.calls("set_community_member_role_v1").isNotEmpty() }
        val args = backend.calls("set_community_member_role_v1").single().args
        assertEquals("sam" to "admin", args.getValue("p_member_user_id").jsonPrimitive.content to args.getValue("p_role").jsonPrimitive.content)
    }

    @Test
    fun anAdminMayOnlyRemovePlainMembersAndNobodyActsOnThemselves() {
        val screen = open("admin", rita, ann, sam, member("max", "Max", "admin"))
        screen.tap("Sam")
        assertEquals(setOf("REMOVE"), screen.offered())
        screen.tap("Max")
        assertTrue("Max" in screen.dialogLabels())
        assertEquals(emptySet<String>(), screen.offered())
        screen.tap("Ann")
        assertEquals(emptySet<String>(), screen.offered())
        // The user's own row opens nothing at all.
        screen.tap("Rita")
        assertEquals(emptyList<String>(), screen.dialogLabels())
    }
}
