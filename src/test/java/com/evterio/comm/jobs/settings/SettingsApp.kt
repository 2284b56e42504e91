package com.evterio.comm.jobs.settings

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.app.MainActivity
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseRealtimeConnectionManager
import com.evterio.comm.feature.communities.ScreenProbe
import com.evterio.comm.jobs.createAccount
import com.evterio.comm.jobs.goOnline
import com.evterio.comm.jobs.typePin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandIn
import standin.backend.str

/**
 * The app as a phone starts it (manifest application, real Hilt component, MainActivity) against
 * the backend stand-in, signed in to a fresh account through the app's own sign-up, unlocked with
 * a first PIN on the unlock screen, standing on the default root. Reads and taps the screen through
 * its semantics. One app start per test class: a second start in the same process stays on the
 * restoring screen (see jobs/home/HomeJobsApp.kt).
 */
internal class SettingsApp(
    val backend: BackendStandIn,
    email: String,
    intent: Intent? = null,
    landed: (List<String>) -> Boolean = { "Settings" in it },
    registered: Boolean = false,
) {
    val application = RuntimeEnvironment.getApplication() as InRangeApplication

    init {
        application.goOnline()
    }
    val controller: ActivityController<MainActivity> = run {
        // The permissions MainActivity asks for at start, granted as the user would.
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }
    val activity: MainActivity = controller.get()
    val probe = ScreenProbe(activity)
    val auth: SupabaseAuthManager = (application.realtime as SupabaseRealtimeConnectionManager).auth
    val userId: String

    init {
        val callsign = email.substringBefore('@').uppercase().filter { it.isLetterOrDigit() }.take(12)
        probe.createAccount(email, "correct-horse-1", callsign, "Tester $callsign")
        userId = auth.remoteUserId() ?: throw AssertionError("no signed-in user")
        // The first PIN typed on the unlock screen's keypad becomes the lock (SecurePasscodeStore.verifyOrCreate).
        probe.typePin("246810")
        waitFor("the unlocked app") { "Unlock" !in probe.labels() && landed(probe.labels()) }
        // What the app runs on coming to the foreground once signed in (MainActivity.onResume ran
        // before the sign-up): reconnect and register this device, which the jobs below need. The
        // whole start is awaited, so none is still running when a job takes the app to the background.
        if (registered) {
            val started = CoroutineScope(Dispatchers.IO).launch { application.supabaseBootstrapper.start(forceRecovery = true) }
            waitFor("device registration") { started.isCompleted && backend.db.first("devices") { it.str("user_id") == userId } != null }
        }
    }

    fun labels() = probe.labels()

    /** The phone's network is validated, and the system says so ([goOnline]). */
    fun announceNetwork() {
        application.goOnline(announce = true)
        probe.frames()
    }

    fun tap(label: String) = probe.tap(label)

    fun frames(until: () -> Boolean = { true }) = probe.frames(until)

    /** Lets the app run until [condition] holds (network answers come on other threads). */
    fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "timed out waiting for $what; screen shows ${labels()}; views ${tree(activity.window.decorView)}; dialogs ${ShadowDialog.getShownDialogs().size}; " +
                    "diagnostics ${application.diagnostics.entries.value.takeLast(12)}; the stand-in answered ${backend.requests.toList().takeLast(30)}"
            }
            probe.frames()
        }
    }

    private fun tree(view: View): String =
        view.javaClass.simpleName + (if (view is ViewGroup) (0 until view.childCount).joinToString(",", "[", "]") { tree(view.getChildAt(it)) } else "")

    /**
     * The view model of type [type] that a screen of the navigation graph holds (kept in its
     * back-stack entry's store, which NavController keeps in the activity's NavControllerViewModel).
     */
    fun <T : ViewModel> screenModel(type: Class<T>): T? {
        val activityStore = activity.viewModelStore
        val navModel = activityStore.keys().mapNotNull { activityStore[it] }.firstOrNull { it.javaClass.simpleName == "NavControllerViewModel" }
        val stores = navModel?.javaClass?.getDeclaredField("viewModelStores")?.apply { isAccessible = true }?.get(navModel) as? Map<*, *>
        return stores.orEmpty().values.filterIsInstance<ViewModelStore>().flatMap { store -> store.keys().mapNotNull { store[it] } }
            .filterIsInstance(type).firstOrNull()
    }

    /** The activity's own instance of [type], built by the app's Hilt view-model factory. */
    fun <T : ViewModel> viewModel(type: Class<T>): T = ViewModelProvider(activity)[type]

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes() = roots().flatMap(::composeRoots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * Taps the switch, checkbox or radio button of the row whose label is the text [label]: the
     * first one after the label in the screen's order, or the last one before it when the control
     * stands [before] its label. (Under Robolectric the nodes carry no bounds to go by.)
     */
    fun toggle(label: String, before: Boolean = false) {
        val all = nodes()
        val at = all.indexOfFirst { label in it.texts() }.takeIf { it >= 0 } ?: throw AssertionError("no \"$label\" in ${labels()}")
        fun isControl(node: SemanticsNode) = node.config.getOrNull(SemanticsActions.OnClick) != null &&
            (node.config.getOrNull(SemanticsProperties.ToggleableState) != null || node.config.getOrNull(SemanticsProperties.Selected) != null)
        val control = (if (before) all.take(at).lastOrNull(::isControl) else all.drop(at + 1).firstOrNull(::isControl))
            ?: throw AssertionError("no switch beside \"$label\"")
        control.config[SemanticsActions.OnClick].action!!.invoke()
        probe.frames()
    }

    /** Types [text] into the text field labelled [label]. */
    fun type(label: String, text: String) = probe.type(label, text)

    fun close() {
        controller.pause().stop().destroy()
    }
}
