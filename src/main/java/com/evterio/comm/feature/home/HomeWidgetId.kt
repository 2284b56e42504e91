/*
 * Lists the widgets that can be placed on Home, each with the title and one-line description given
 * for it.
 */
package com.evterio.comm.feature.home

/**
 * Code that stores a widget by name or ordinal depends on these constants, so renaming or
 * reordering them changes those stored values.
 */
enum class HomeWidgetId(
    val title: String,
    val description: String,
) {
    /**
     * The titles and descriptions are plain string literals rather than Android resources, so they
     * are not translated per locale.
     */
    WEATHER("Weather Pro", "24-hour weather hub, locations and METAR"),
    ANONINCOG_APPS("AnonIncog apps", "Premium encrypted sister-app widgets"),
    UNREAD_INBOX("Unread inbox", "Only conversations waiting for you"),
    QUICK_MESSAGE("Quick message", "Start a message from Home"),
    STORY_CAMERA("Story", "Create a Story"),
    FRIENDS_STORIES("Stories", "Active Stories"),
    TRANSLATOR("Translator", "Translate text without opening a chat"),
    SAFETY_TIMER("Safety timer", "Local check-in timer with an expiry alert"),
    EMERGENCY_CONTACTS("Emergency contacts", "Configured emergency contacts"),
    WEATHER_RADAR("Weather radar", "Open live precipitation radar"),
    CALENDAR("Calendar", "Next event or compact agenda from calendars synced to this phone"),
    UPDATES("Updates & system status", "Alerts, backend health and app updates"),
    SECURE_NOTES("Secure notes", "Private local note"),
    QUICK_AI("Quick AI", "Jump straight into the AI assistant"),
    FAVORITES("Favorite contacts", "Fast access to your favorite people"),
    /**
     * The constant is named STATUS but its title is "Profile", so code must refer to it as STATUS.
     */
    STATUS("Profile", "Your Comms identity, presence, QR and contact pairing"),
    TIMELINE("Timeline", "Stories, photos and contact activity"),
    CHECK_INS("Check-ins", "Open your check-in history and safety activity"),
    WAYPOINTS("Waypoints", "Open saved and shared waypoints"),
}
