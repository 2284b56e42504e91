package com.evterio.comm.feature.communities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Reads what a Compose screen shows, through its semantics (texts and content descriptions), in
 * the activity and in any dialog or sheet open over it, and taps what is clickable.
 */
internal class ScreenProbe(private val activity: ComponentActivity) {
    private fun dialogRoots(): List<View> =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun roots(): List<View> = listOf(activity.window.decorView) + dialogRoots()

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The semantics nodes of [views] (by default the activity and its open dialogs), for fixtures' own gestures. */
    fun nodes(views: List<View> = roots()) =
        views.flatMap(::composeRoots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description on screen. */
    fun labels(): List<String> = nodes().flatMap { it.labels() }

    /** Only what the open dialogs and sheets show; empty when none is open. */
    fun dialogLabels(): List<String> = nodes(dialogRoots()).flatMap { it.labels() }

    /** Taps the innermost clickable element that shows [label]. */
    fun tap(label: String) {
        val target = nodes()
            .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.all().flatMap { n -> n.labels() } }
            .minByOrNull { it.all().size }
            ?: throw AssertionError("nothing clickable shows \"$label\" in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /** Taps the last clickable element that shows [label] (a button after a chip or title of the same name). */
    fun tapLast(label: String) {
        layout()
        val target = nodes().lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.all().flatMap { n -> n.labels() } }
            ?: throw AssertionError("nothing clickable shows \"$label\" in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /**
     * Taps the button [menu], then the item [item] of the popup menu it opens. While a
     * DropdownMenu's popup shows, Compose under Robolectric schedules frame after frame and the
     * looper never idles, so the looper runs task by task until the item shows, and a while more
     * once it is tapped; then as usual, the popup closed.
     */
    fun tapMenu(menu: String, item: String) {
        val looper = shadowOf(Looper.getMainLooper())
        // The innermost clickable element showing the label, in the topmost window (popups too) that has one.
        fun shown(label: String): SemanticsNode? {
            layout()
            return windowSemantics().asReversed().firstNotNullOfOrNull { window ->
                window.filter { it.config.getOrNull(SemanticsActions.OnClick) != null && label in it.all().flatMap { n -> n.labels() } }
                    .minByOrNull { it.all().size }
            }
        }
        (shown(menu) ?: throw AssertionError("nothing clickable shows \"$menu\" in ${labels()}")).config[SemanticsActions.OnClick].action!!.invoke()
        val found = (0 until 500).firstNotNullOfOrNull { repeat(20) { looper.runOneTask() }; shown(item) }
            ?: throw AssertionError("the menu shows no \"$item\"")
        found.config[SemanticsActions.OnClick].action!!.invoke()
        repeat(200) { looper.runOneTask() }
        frames()
    }

    /** The clickable elements that show exactly [label] as text, in screen order. */
    private fun clickables(label: String) = nodes().filter { node ->
        node.config.getOrNull(SemanticsActions.OnClick) != null &&
            node.all().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    }

    /** Whether the [index]-th clickable element showing exactly [label] can be tapped now (a disabled one still carries its click action). */
    fun enabled(label: String, index: Int = 0): Boolean {
        layout()
        return clickables(label).getOrNull(index)?.let { it.config.getOrNull(SemanticsProperties.Disabled) == null } ?: false
    }

    /** Taps the [index]-th (from 0, in screen order) clickable element showing exactly [label]. */
    fun tapNth(label: String, index: Int) {
        layout()
        val target = clickables(label).getOrNull(index) ?: throw AssertionError("no clickable \"$label\" number $index in ${labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        frames()
    }

    /** Types [text] into the one text field of the open dialog (a field without a label). */
    fun typeInDialog(text: String) {
        layout()
        val field = nodes(dialogRoots()).singleOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("no single text field in the open dialog: ${labels()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /**
     * Runs Compose's pending measure and layout, as Compose's own test rule does before it reads
     * the screen: a part composed while it is measured (BoxWithConstraints, e.g. the unlock
     * screen's keypad) stays blank otherwise, since no draw pass runs under Robolectric.
     */
    fun layout() {
        roots().flatMap(::composeRoots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    /** Types [text] into the innermost text field that shows [label], as the keyboard would. */
    fun type(label: String, text: String) {
        val field = nodes()
            .filter { it.config.getOrNull(SemanticsActions.SetText) != null && label in it.all().flatMap { n -> n.labels() } }
            .minByOrNull { it.all().size }
            ?: throw AssertionError("no text field \"$label\" in ${labels()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        frames()
    }

    /** Lets the main looper run Compose frames and finished network answers. */
    fun frames(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
            if (until()) break
            check(System.currentTimeMillis() < deadline) { "timed out; screen shows ${labels()}" }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * The semantics nodes of every window the app has open (the activity, dialogs, sheets and popup
 * menus, which ScreenProbe's activity-and-dialog view leaves out), one list a window, the topmost last.
 */
internal fun windowSemantics(): List<List<SemanticsNode>> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val windows = (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
    fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }
    return windows.map(::nodes)
}

/**
 * Runs the main looper (Compose, main-thread callbacks) until [done], for at most a minute; a
 * timeout names [what] and what [describe] tells of the state then.
 */
internal fun awaitLooper(what: String, describe: () -> String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for: $what; ${describe()}" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(20)
    }
}
