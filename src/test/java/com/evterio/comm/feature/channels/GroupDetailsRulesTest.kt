/*
 * Checks the group role rules on GroupInfoSnapshot directly, then through GroupDetailsScreen
 * rendered in a Robolectric activity. A local JDK HttpServer answers each RPC by the last path
 * segment, using the answers map and falling back to a plain success body, and serves fixed token
 * and user bodies for auth. Each screen test first writes the group-info answer with serve, then
 * builds a GroupDetailsViewModel whose Supabase client already holds an imported session, and
 * waits for the members header before reading labels. The repositories the model needs are dynamic
 * proxies that answer only the methods they are given and fail on any other call.
 */
package com.evterio.comm.feature.channels

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.compose.rememberNavController
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.data.remote.GroupCommunityAvatarRemote
import com.evterio.comm.data.remote.GroupInfoSnapshot
import com.evterio.comm.data.remote.GroupManagementRemote
import com.evterio.comm.data.remote.GroupMemberSnapshot
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseConfigurationValidator
import com.evterio.comm.domain.model.Channel
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.model.TrustStatus
import com.evterio.comm.domain.repository.ChannelRepository
import com.evterio.comm.domain.repository.PeopleRepository
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import com.evterio.comm.domain.repository.RemoteResult
import com.evterio.comm.feature.communities.ScreenProbe
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.storage.Storage
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Who runs a group: owners and admins edit it, invite, see join requests and manage members
 * (another admin only by the owner, the owner by no one); adding members is theirs unless the
 * group lets everyone add. Checked on the rules and on what the Group details screen offers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2600dp")
class GroupDetailsRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Response bodies keyed by RPC name and filled by serve; each incoming request reads them on
     * the server's own thread.
     */
    private val answers = mutableMapOf<String, String>()
    /**
     * Port 0 makes the system choose a free port, and viewModel reads it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The lookup key is the text after the last slash, so a call to rpc/get_group_info_v2
        // finds the get_group_info_v2 entry; any RPC not in the map gets a success body.
        createContext("/rest/v1/rpc/") { it.answer(answers[it.requestURI.path.substringAfterLast('/')] ?: """{"success":true}""") }
        // Every token request gets a newly built session body, because SESSION is computed on each
        // read.
        createContext("/auth/v1/token") { it.answer(SESSION) }
        createContext("/auth/v1/user") { it.answer(USER) }
        start()
    }

    /**
     * A zero delay means exchanges that are still running are not waited for.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * Drains the request before replying, and gives the encoded byte count as the length, not the
     * string length, so non-ASCII bodies are framed correctly.
     */
    private fun HttpExchange.answer(body: String) {
        requestBody.readBytes()
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    /**
     * Snapshot for the pure rule checks, with a fixed conversation id; only the role, the
     * who-can-add setting and optional members vary.
     */
    private fun info(role: String, whoCanAdd: String = "admins", vararg members: GroupMemberSnapshot) =
        GroupInfoSnapshot(success = true, conversationId = "conv-1", currentUserRole = role, whoCanAddMembers = whoCanAdd, members = members.toList())

    /**
     * The owner, admin and plain-member rows; sam passes no role, so it takes
     * GroupMemberSnapshot's default.
     */
    private val ann = GroupMemberSnapshot("ann", "Ann", role = "owner")
    private val rita = GroupMemberSnapshot("rita", "Rita", role = "admin")
    private val sam = GroupMemberSnapshot("sam", "Sam")

    @Test
    fun rolesDecideWhoRunsTheGroupAndWhoMayAdd() {
        // Role matching ignores case, since "Admin" passes canAdmin, while the who-can-add value
        // below is compared exactly.
        assertTrue(info("owner").canAdmin() && info("Admin").canAdmin())
        assertFalse(info("member").canAdmin())
        assertTrue(info("admin").canAddMembers())
        assertFalse(info("member").canAddMembers())
        assertTrue(info("member", "everyone").canAddMembers())
        assertFalse("only the exact setting opens adding", info("member", "Everyone").canAddMembers())

        // The owner manages both other rows, but not its own row, which is marked with isYou.
        val owner = info("owner")
        assertTrue(owner.canManage(rita) && owner.canManage(sam))
        assertFalse(owner.canManage(ann.copy(isYou = true)))
        val admin = info("admin")
        assertTrue(admin.canManage(sam))
        assertFalse("admins do not manage other admins", admin.canManage(rita))
        assertFalse("no one manages the owner", admin.canManage(ann))
        assertFalse(info("member").canManage(sam))
        // Only the owner can transfer ownership, and never to itself.
        assertTrue(owner.canTransferTo(sam))
        assertFalse(admin.canTransferTo(sam))
        assertFalse(owner.canTransferTo(ann.copy(isYou = true)))
    }

    /**
     * Builds one member row of JSON by hand; names are inserted unescaped, so they must not
     * contain quotes or backslashes.
     */
    private fun memberJson(m: GroupMemberSnapshot, you: Boolean) =
        """{"user_id":"${m.userId}","display_name":"${m.displayName}","role":"${m.role}","is_you":$you}"""

    /** get_group_info_v2 as the server answers for a user whose own row is [me]. */
    private fun serve(role: String, me: GroupMemberSnapshot, whoCanAdd: String = "admins", vararg others: GroupMemberSnapshot) {
        // The caller's own row comes first with is_you true; member_count is the others plus that
        // row, so two others give 3.
        val members = (listOf(memberJson(me, true)) + others.map { memberJson(it, false) }).joinToString(",")
        // Each served group also has one pending join request, which the screen test expects to
        // show up as an Approve control for owners and admins.
        answers["get_group_info_v2"] =
            """{"success":true,"conversation_id":"conv-1","name":"Night team","description":"","who_can_add_members":"$whoCanAdd",""" +
            """"current_user_role":"$role","member_count":${others.size + 1},"members":[$members],""" +
            """"pending_requests":[{"request_id":"req-1","user_id":"joe","display_name":"Joe"}]}"""
    }

    /**
     * Builds a JDK proxy for interface T: named methods return their given value, hashCode returns
     * the identity hash, and any other call throws an AssertionError, so a test fails loudly if
     * the model reaches a method it was not given.
     */
    private inline fun <reified T : Any> stub(vararg values: Pair<String, Any>): T {
        val byName = values.toMap()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, _ ->
            when (method.name) {
                in byName -> byName.getValue(method.name)
                "hashCode" -> System.identityHashCode(proxy)
                else -> throw AssertionError("unexpected ${method.name}")
            }
        } as T
    }

    @OptIn(SupabaseInternal::class)
    private fun viewModel(trusted: List<InRangeContact> = emptyList()): GroupDetailsViewModel {
        // Written with commit, which finishes the write before returning, so the value is stored
        // before the client and model are built.
        context.getSharedPreferences("ircomm_backend_binding", Context.MODE_PRIVATE)
            .edit().putString("project_ref", "your-project-ref").commit()
        // The shadowed active network is given the internet capability, so the code under test
        // sees a network with internet access.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        // No session loading or saving, no automatic refresh and no lifecycle hooks: the session
        // lives only in memory and changes only when the test imports one.
        val client = createSupabaseClient("http://127.0.0.1:${server.address.port}", "sb_publishable_test") {
            install(Auth) {
                autoLoadFromStorage = false
                autoSaveToStorage = false
                alwaysAutoRefresh = false
                enableLifecycleCallbacks = false
                autoSetupPlatform = false
                sessionManager = MemorySessionManager()
                codeVerifierCache = MemoryCodeVerifierCache()
            }
            install(Postgrest)
            install(Storage)
        }
        // Imported before the model exists, so the model's first requests are made as signed-in
        // user-1.
        runBlocking {
            client.auth.importSession(
                UserSession("access", "refresh", expiresIn = 3_600, tokenType = "bearer", user = UserInfo(aud = "authenticated", id = "user-1", email = "ann@example.com")),
            )
        }
        val auth = SupabaseAuthManager(client, SupabaseConfigurationValidator(), context, SafeDiagnostics(context))
        // The channel stub maps local-1 to conv-1, the conversation the served group info names.
        return GroupDetailsViewModel(
            stub<ChannelRepository>("channel" to flowOf(Channel("local-1", "Night team", secret = true, remoteConversationId = "conv-1"))),
            stub<PeopleRepository>("trustedContacts" to flowOf(trusted)),
            GroupManagementRemote(client, auth),
            GroupCommunityAvatarRemote(client, auth),
            stub<RemoteMessagingRepository>("reconnectBackend" to RemoteResult.Success(Unit)),
        )
    }

    /**
     * Serves the group info, renders the screen for local-1 in a fresh activity, and waits until
     * the members header shows the others plus one, which means the served info has reached the
     * screen.
     */
    private fun open(role: String, me: GroupMemberSnapshot, whoCanAdd: String = "admins", vararg others: GroupMemberSnapshot): ScreenProbe {
        serve(role, me, whoCanAdd, *others)
        val vm = viewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { GroupDetailsScreen(rememberNavController(), "local-1", vm) }
        return ScreenProbe(activity).apply { frames { "MEMBERS (${others.size + 1})" in labels() } }
    }

    @Test
    fun theScreenOffersEachRoleItsOwnControls() {
        // The owner opening the admin's row is offered demotion, removal and transfer.
        val owner = open("owner", ann, "admins", rita, sam)
        assertTrue(owner.labels().containsAll(listOf("EDIT", "ADD", "INVITE", "Approve")))
        owner.tap("Rita")
        assertTrue(owner.dialogLabels().containsAll(listOf("Remove admin", "Remove from group", "Transfer ownership")))
        owner.tap("Close")

        // The admin opening the owner's row gets only a message action, none of the management
        // actions.
        val admin = open("admin", rita, "admins", ann, sam)
        assertTrue(admin.labels().containsAll(listOf("EDIT", "ADD", "INVITE", "Approve")))
        admin.tap("Ann")
        assertTrue("Message request" in admin.dialogLabels())
        assertFalse(admin.dialogLabels().any { it in setOf("Make admin", "Remove admin", "Remove from group", "Transfer ownership") })
        admin.tap("Close")

        // A plain member sees CHAT but none of the management controls.
        val member = open("member", sam, "admins", ann, rita)
        val labels = member.labels()
        assertTrue("CHAT" in labels)
        assertFalse(labels.any { it in setOf("EDIT", "ADD", "INVITE", "Approve") })

        // When everyone may add, even a plain member gets ADD.
        assertTrue("ADD" in open("member", sam, "everyone", ann).labels())
    }

    @Test
    fun onlyTrustedContactsOutsideTheGroupAreOfferedForAddingByName() {
        // The info is served before viewModel builds the client, so the first fetch already gets
        // this answer.
        serve("owner", ann, "admins", rita)
        fun trusted(id: String, name: String, remote: String?) =
            InRangeContact(id, "d-$id", "", name, "", "", TrustStatus.Trusted, 0L, remoteUserId = remote)
        // c1's remote id is already a member and c3 has no remote account, so only c4 and c2
        // remain, ordered by name.
        val vm = viewModel(listOf(trusted("c1", "Rita", "rita"), trusted("c2", "zoe", "zoe"), trusted("c3", "No account", null), trusted("c4", "Bea", "bea")))
        // Collects trustedContacts on Main so it takes the stub's list; the job is cancelled once
        // the assertion is done.
        val watcher = CoroutineScope(Dispatchers.Main).launch { vm.trustedContacts.collect {} }
        vm.bind("local-1")
        val deadline = System.currentTimeMillis() + 10_000
        // Each pass idles the main looper so posted work runs, and the check fails after ten
        // seconds instead of hanging.
        while (vm.state.value.info == null || vm.trustedContacts.value.isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(listOf("c4", "c2"), vm.availableContacts().map { it.id })
        watcher.cancel()
    }

    private companion object {
        const val USER = """{"id":"user-1","aud":"authenticated","role":"authenticated","email":"ann@example.com","created_at":"2026-01-01T00:00:00Z","app_metadata":{},"user_metadata":{}}"""
        /**
         * A getter, so expires_at is one hour after each request is served, not after the class
         * was loaded.
         */
        val SESSION get() = """{"access_token":"access-2","token_type":"bearer","expires_in":3600,""" +
            """"expires_at":${System.currentTimeMillis() / 1000 + 3600},"refresh_token":"refresh-2","user":$USER}"""
    }
}
