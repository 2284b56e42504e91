package com.evterio.comm.feature.chat

import java.text.DateFormat
import java.util.Date

/** Dates and times as the chat shows them, in the device's locale and time zone. */
internal object UiFormat {
    /** Short date and short time, for example "3/14/25, 9:05 AM" in a US locale. */
    fun timestamp(epochMs: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(epochMs))
}

/** Composer wording. */
internal object Formatting {
    /** The composer placeholder while photos are selected: "1 photo selected", "3 photos selected". */
    fun photoBatchLabel(count: Int): String = if (count == 1) "1 photo selected" else "$count photos selected"
}
