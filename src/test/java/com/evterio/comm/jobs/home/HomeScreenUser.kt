package com.evterio.comm.jobs.home

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.evterio.comm.feature.auth.AuthViewModel
import com.evterio.comm.feature.settings.SettingsViewModel
import org.robolectric.shadows.ShadowDialog

/**
 * A user on the app's screens, for the jobs that are done on Home: passes the app lock, turns the
 * home page on as the Settings toggle does and opens it from the bottom bar, types into fields and
 * taps, in the activity or an open dialog.
 */
internal class HomeScreenUser(private val app: HomeJobsApp) {
    /** The first code entered sets the app lock; the unlock screen's keypad calls AuthViewModel.digit. */
    fun unlock(pin: String = "202020") {
        app.settle { "Unlock" in app.probe.labels() }
        app.probe.tap("Unlock")
        val model = ViewModelProvider(app.activity)[AuthViewModel::class.java]
        pin.forEach { model.digit(it.digitToInt()) }
        app.settle { "Chats" in app.probe.labels() }
    }

    /** The Settings screen's "Home page" toggle, then the Home tab it adds. */
    fun openHome() {
        app.viewModel<SettingsViewModel>().setHomePageEnabled(true)
        app.settle { "Home" in app.probe.labels() }
        app.probe.tap("Home")
        app.settle { "HOME" in app.probe.labels() }
    }

    private fun roots(): List<View> = listOf(app.activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun labelsOf(node: SemanticsNode) = all(node).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    /** Types [text] into the field labelled [label], replacing what it held, as the keyboard would. */
    fun type(label: String, text: String) = app.probe.type(label, text)

    /** Taps the last clickable element showing [label] (a dialog's button after the screen's of the same name). */
    fun tapLast(label: String) {
        val target = roots().flatMap(::nodes).lastOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && label in labelsOf(it) }
            ?: throw AssertionError("nothing clickable shows \"$label\" in ${app.probe.labels()}")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        app.probe.frames()
    }
}
