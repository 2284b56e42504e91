package com.evterio.comm.jobs.groups

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.feature.communities.awaitLooper
import com.evterio.comm.feature.communities.windowSemantics
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.messaging.MessagingStage
import com.evterio.comm.jobs.provided
import com.evterio.comm.jobs.trustEachOther
import com.evterio.comm.jobs.typePin
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.BackendStandIn
import standin.backend.obj

/**
 * The app as it starts from its manifest (real Hilt component, MainActivity) against the backend
 * stand-in, and a user on its screens: signing up on the account screen, tapping, typing and
 * waiting in any of its windows. The other people are accounts made on the stand-in, each a
 * trusted contact of the user both there and on this device.
 */
internal class GroupsJobRig(val backend: BackendStandIn) {
    class Person(val id: String, val token: String, val name: String)

    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    init {
        application.goOnline()
    }
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val auth: SupabaseAuthManager = (application.realtime as SupabaseRealtimeConnectionManager).auth
    lateinit var me: Person
    val probe by lazy { ScreenProbe(activity) }

    /** The app's own ViewModel, made by the Hilt factory of the activity as a screen would get it. */
    inline fun <reified T : ViewModel> viewModel(): T = ViewModelProvider(activity)[T::class.java]

    /** The component's Room database (the singleton every DAO of the app comes from). */
    val database: InRangeDatabase by lazy { application.provided("databaseProvider") }

    /** Creates the user's account on the account screen's CREATE form and types the first PIN (it becomes the lock). */
    fun signUpOnScreen(name: String): Person {
        probe.createAccount("${name.lowercase()}-${System.nanoTime()}@mail.example", "correct-horse-1", name.uppercase(), name)
        probe.typePin("246810")
        await("the bottom bar") { "Chats" in labels() && auth.remoteUserId() != null }
        me = Person(auth.remoteUserId()!!, "", name)
        return me
    }

    /** On the Chats tab, the menu's group form: [name] with [member] ticked; the new chat opens. */
    fun createGroupOnScreen(name: String, member: String) {
        tap("Chats")
        tapMenu("More", "New group")
        await("the group form") { "NEW GROUP" in labels() }
        probe.type("Group name", name)
        tap(member)
        tap("CREATE GROUP")
        awaitChat(name)
    }

    /** The Settings tab's "Home page" toggle, then the Home tab it adds, with its Stories row. */
    fun openHome() {
        tap("Settings")
        tap("Home page")
        tap("Home")
        await("the Stories row") { "Your story" in labels() }
    }

    /** Waits for the chat [name] to open. */
    fun awaitChat(name: String) = await("the chat $name") { name in labels() && labels().any { it.endsWith("members · end-to-end encrypted") } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.labels(): List<String> = all().flatMap {
        it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } + it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Each window's semantics nodes, the topmost window last. */
    private fun windowNodes(): List<List<SemanticsNode>> {
        probe.layout()
        return windowSemantics()
    }

    /** Every text and content description in every window. */
    fun labels(): List<String> = windowNodes().flatten().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /**
     * The innermost node of the topmost window that shows [label] and passes [fits]; with [row],
     * the one nearest (in height) to the text [row] in that window, as in a list of rows.
     */
    private fun target(label: String, row: String? = null, fits: (SemanticsNode) -> Boolean): SemanticsNode? {
        val window = windowNodes().lastOrNull { nodes -> nodes.any { fits(it) && label in it.labels() } } ?: return null
        val found = window.filter { fits(it) && label in it.labels() }
        if (row == null) return found.minByOrNull { it.all().size }
        val at = window.firstOrNull { row in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } ?: return null
        return found.minByOrNull { Math.abs(it.boundsInRoot.center.y - at.boundsInRoot.center.y) * 1_000 + it.all().size }
    }

    private fun clickable(node: SemanticsNode) = node.config.getOrNull(SemanticsActions.OnClick) != null

    /** Taps, once it shows and takes taps, what shows [label] in the topmost window that has it (a popup menu too), in the row of [row] if given. */
    fun tap(label: String, row: String? = null) {
        await("\"$label\" to tap") { target(label, row, ::clickable)?.let { it.config.getOrNull(SemanticsProperties.Disabled) == null } == true }
        target(label, row, ::clickable)!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Opens the menu behind the button [menu] and taps its item [item] ([ScreenProbe.tapMenu]). */
    fun tapMenu(menu: String, item: String) {
        await("\"$menu\" to tap") { target(menu, null, ::clickable) != null }
        probe.tapMenu(menu, item)
        idle()
    }

    /**
     * Taps the clickable element nearest to the text [label] (an avatar disc above its name), the
     * one of those texts nearest in height to the text [row] when given.
     */
    fun tapNear(label: String, row: String? = null) {
        val texts = { nodes: List<SemanticsNode> -> nodes.filter { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
        await("\"$label\"") { windowNodes().any { texts(it).isNotEmpty() } && (row == null || row in labels()) }
        val window = windowNodes().last { texts(it).isNotEmpty() }
        val beside = row?.let { r -> window.first { r in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }.boundsInRoot.center.y }
        val at = texts(window).minBy { if (beside == null) 0f else Math.abs(it.boundsInRoot.center.y - beside) }.boundsInRoot.center
        window.filter(::clickable).minBy { (it.boundsInRoot.center - at).getDistance() }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Ticks the checkbox in the row that shows [label] (the row itself takes no tap). */
    fun tick(label: String) {
        val box = { node: SemanticsNode -> node.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        await("a checkbox by \"$label\"") { windowNodes().flatten().any { label in it.labels() } }
        val window = windowNodes().last { nodes -> nodes.any { label in it.labels() } }
        val at = window.first { label in it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        window.filter(box).minBy { Math.abs(it.boundsInRoot.center.y - at.boundsInRoot.center.y) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Whether the control that shows [label] takes taps (shown, and not greyed out). */
    fun enabled(label: String): Boolean =
        target(label, fits = ::clickable)?.let { it.config.getOrNull(SemanticsProperties.Disabled) == null } ?: false

    /** Lets the main looper run Compose frames and finished network answers for a moment. */
    private fun idle() = repeat(5) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(5)
    }

    /** Runs the app until [done] holds, saying what the screen shows when it does not. */
    fun await(what: String, done: () -> Boolean) {
        awaitLooper(what, { "screen shows ${labels()}" }, done)
        idle()
    }

    /** The system Back key. */
    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Answers the picker the screen opened (GetContent, OpenDocument) with [file], as the gallery would. */
    fun pick(file: File) {
        val asked = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no picker was opened")
        val uri = FileProvider.getUriForFile(application, application.packageName + ".files", file)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
    }

    /** A small picture of one [color] in the app's shared cache, as a gallery holds it. */
    fun png(color: Int): File = File(application.cacheDir, "shared/pick/crest.png").apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Another account on the stand-in (through its sign-up), with its profile. */
    fun person(name: String): Person {
        val session = http("POST", "/auth/v1/signup", null, obj(
            "email" to "${name.lowercase()}-${System.nanoTime()}@mail.example", "password" to "correct-horse-1",
            "data" to mapOf("display_name" to name, "callsign" to name.uppercase()),
        )).jsonObject
        val id = session["user"]!!.jsonObject["id"]!!.jsonPrimitive.content
        return Person(id, session["access_token"]!!.jsonPrimitive.content, name)
    }

    /** [other] and the user trust each other: both `contacts` rows, and the contact on this device. */
    fun trust(other: Person) = trustEachOther(application, backend, me.id, other.id, other.name)

    /** Calls an RPC of the stand-in as [person] would from their own device. */
    fun rpcAs(person: Person, name: String, vararg params: Pair<String, Any?>): JsonElement =
        http("POST", "/rest/v1/rpc/$name", person.token, obj(*params))

    /** A REST request to the stand-in with [token] (or the anonymous key), answering its JSON. */
    fun http(method: String, path: String, token: String?, body: JsonObject? = null): JsonElement =
        MessagingStage.http(backend, method, path, token, body)

    fun close() = controller.pause().stop().destroy()
}
