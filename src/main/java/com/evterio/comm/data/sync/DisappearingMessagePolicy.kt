/*
 * Converts a message's DestructTimer to and from the remote burn settings, which are a mode string
 * plus a duration in seconds. burnMode and burnSeconds build the outgoing pair. timerFromRemote
 * turns a received pair back into a timer and falls back to Off for any unknown mode or duration.
 */
package com.evterio.comm.data.sync

import com.evterio.comm.domain.model.DestructTimer

object DisappearingMessagePolicy {
    fun durationMillis(timer: DestructTimer): Long? =
        when (timer) {
            DestructTimer.Seconds30 -> 30_000L
            DestructTimer.Minutes5 -> 5 * 60_000L
            DestructTimer.Hour1 -> 60 * 60_000L
            DestructTimer.Hours24 -> 24 * 60 * 60_000L
            // These timers have no fixed duration, so burnSeconds also returns null for them.
            DestructTimer.Off, DestructTimer.OnRead -> null
        }

    fun burnMode(timer: DestructTimer): String =
        when (timer) {
            DestructTimer.Off -> "off"
            DestructTimer.Seconds30,
            DestructTimer.Minutes5,
            DestructTimer.Hour1,
            DestructTimer.Hours24,
            DestructTimer.OnRead -> "after_read"
        }

    /**
     * For example, Minutes5 gives 300_000 ms, which divided by 1_000 is 300 seconds.
     */
    fun burnSeconds(timer: DestructTimer): Int? = durationMillis(timer)?.div(1_000L)?.toInt()

    fun timerFromRemote(mode: String?, seconds: Int?): DestructTimer =
        when (mode?.lowercase()) {
            "after_read" -> when (seconds) {
                // OnRead goes out as after_read with null seconds, so this case reads it back as
                // OnRead.
                null, 0 -> DestructTimer.OnRead
                30 -> DestructTimer.Seconds30
                300 -> DestructTimer.Minutes5
                3_600 -> DestructTimer.Hour1
                86_400 -> DestructTimer.Hours24
                else -> DestructTimer.Off
            }
            "after_send" -> when (seconds) {
                30 -> DestructTimer.Seconds30
                300 -> DestructTimer.Minutes5
                3_600 -> DestructTimer.Hour1
                86_400 -> DestructTimer.Hours24
                else -> DestructTimer.Off
            }
            else -> DestructTimer.Off
        }
}
