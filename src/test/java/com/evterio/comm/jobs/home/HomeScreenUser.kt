package com.evterio.comm.jobs.home

import com.evterio.comm.feature.settings.SettingsViewModel
import com.evterio.comm.jobs.typePin

/**
 * A user on the app's screens, for the jobs that are done on Home: passes the app lock, turns the
 * home page on as the Settings toggle does and opens it from the bottom bar, types into fields and
 * taps, in the activity or an open dialog.
 */
internal class HomeScreenUser(private val app: HomeJobsApp) {
    /** The first code typed on the unlock screen's keypad sets the app lock. */
    fun unlock(pin: String = "202020") {
        app.settle { "Unlock" in app.probe.labels() }
        app.probe.typePin(pin)
        app.settle { "Chats" in app.probe.labels() }
    }

    /** The Settings screen's "Home page" toggle, then the Home tab it adds. */
    fun openHome() {
        app.viewModel<SettingsViewModel>().setHomePageEnabled(true)
        app.settle { "Home" in app.probe.labels() }
        app.probe.tap("Home")
        app.settle { "HOME" in app.probe.labels() }
    }

    /** Types [text] into the field labelled [label], replacing what it held, as the keyboard would. */
    fun type(label: String, text: String) = app.probe.type(label, text)

    /** Taps the last clickable element showing [label] (a dialog's button after the screen's of the same name). */
    fun tapLast(label: String) = app.probe.tapLast(label)
}
