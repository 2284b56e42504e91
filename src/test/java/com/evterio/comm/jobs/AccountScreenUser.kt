package com.evterio.comm.jobs

import com.evterio.comm.feature.communities.ScreenProbe

/** What a user does on the app's account and unlock screens, for the job tests that start there. */

/** Creates an account on the account screen's CREATE form, which signs in and leaves it. */
internal fun ScreenProbe.createAccount(email: String, password: String, callsign: String, name: String) {
    frames { "ANONINCOG ACCOUNT" in labels() }
    tap("CREATE")
    type("Display name", name)
    type("Account ID", callsign)
    type("Email", email)
    type("Password", password)
    tap("CREATE ANONINCOG ACCOUNT")
    frames { "ANONINCOG ACCOUNT" !in labels() }
}

/** Signs in on the account screen with an existing account's email and password. */
internal fun ScreenProbe.signIn(email: String, password: String) {
    frames { "ANONINCOG ACCOUNT" in labels() }
    type("Email", email)
    type("Password", password)
    tapLast("SIGN IN")
    frames { "ANONINCOG ACCOUNT" !in labels() }
}

/** On the unlock screen: taps the app icon when only it shows, then the keys of [pin] on the keypad. */
internal fun ScreenProbe.typePin(pin: String) {
    layout()
    if ("ANONINCOG // COMMS" !in labels()) tapLast("Unlock")
    frames { layout(); "Forgot?" in labels() }
    pin.forEach { digit -> layout(); tap(digit.toString()) }
    frames()
}
