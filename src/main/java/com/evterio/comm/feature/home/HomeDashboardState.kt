/*
 * Keeps the home dashboard's widget order, its enabled widget set and the weather and calendar
 * layout choices as Compose state, loaded from private SharedPreferences at construction and
 * written back after each change. Order and enabled widgets go through persist, which rewrites
 * order, the enabled set and both layouts together. The favorite-names flag and single layout
 * updates write only their own key. Property initializers run top to bottom before init, so
 * enabled is filtered against an order that is already loaded, and the one-time recommended set is
 * added afterwards.
 */
package com.evterio.comm.feature.home

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Preferences and widget order for the home dashboard. */
class HomeDashboardState(context: Context) {
    /**
     * Declared first because every state initializer below reads from it.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var order by mutableStateOf(loadOrder())
        private set
    /**
     * Must follow order, since loadEnabled drops any widget not present in it.
     */
    var enabled by mutableStateOf(loadEnabled(order))
        private set
    var showFavoriteNames by mutableStateOf(prefs.getBoolean(KEY_FAVORITE_NAMES, false))
        private set
    var weatherLayout by mutableStateOf(
        loadEnum(KEY_WEATHER_LAYOUT, WeatherWidgetLayout.Minimal),
    )
        private set
    var calendarLayout by mutableStateOf(
        loadEnum(KEY_CALENDAR_LAYOUT, CalendarWidgetLayout.NextEvent),
    )
        private set

    /**
     * On a fresh install enabled starts as the 6 defaults; adding the 11 recommended widgets (4 of
     * them overlap) yields 13. The flag is applied in its own edit before persist writes the new
     * set.
     */
    init {
        // Enable the recommended widget set once.
        if (!prefs.getBoolean(KEY_VC132_WIDGETS_ADDED, false)) {
            enabled = enabled + VC132_RECOMMENDED
            prefs.edit().putBoolean(KEY_VC132_WIDGETS_ADDED, true).apply()
            persist()
        }
    }

    /** Marks the one-time premium apps step as done. */
    fun ensurePremiumAppsWidget() {
        // Only records the flag; neither order nor enabled is touched.
        if (prefs.getBoolean(KEY_VC141_PREMIUM_APPS_ADDED, false)) return
        prefs.edit().putBoolean(KEY_VC141_PREMIUM_APPS_ADDED, true).apply()
    }

    fun toggle(widget: HomeWidgetId) {
        // QUICK_AI can't be toggled.
        if (widget == HomeWidgetId.QUICK_AI) return
        // Flips membership, so calling it twice restores the previous set.
        enabled = if (widget in enabled) enabled - widget else enabled + widget
        persist()
    }

    fun enable(widget: HomeWidgetId) {
        // The early return for an already enabled widget skips a redundant write.
        if (widget == HomeWidgetId.QUICK_AI || widget in enabled) return
        enabled = enabled + widget
        persist()
    }

    fun disable(widget: HomeWidgetId) {
        // Has no QUICK_AI check; it removes any enabled widget and skips the write when the widget
        // is absent.
        if (widget !in enabled) return
        enabled = enabled - widget
        persist()
    }

    fun updateShowFavoriteNames(show: Boolean) {
        showFavoriteNames = show
        // Written directly because persist does not store this flag.
        prefs.edit().putBoolean(KEY_FAVORITE_NAMES, show).apply()
    }

    fun updateWeatherLayout(layout: WeatherWidgetLayout) {
        weatherLayout = layout
        prefs.edit().putString(KEY_WEATHER_LAYOUT, layout.name).apply()
    }

    fun updateCalendarLayout(layout: CalendarWidgetLayout) {
        calendarLayout = layout
        prefs.edit().putString(KEY_CALENDAR_LAYOUT, layout.name).apply()
    }

    /** Shift a widget by delta positions, clamped to the list bounds. */
    fun moveBy(widget: HomeWidgetId, delta: Int) {
        val from = order.indexOf(widget)
        if (from < 0 || order.isEmpty()) return
        // Example with 17 widgets: from 2 with delta -5 gives -3, clamped to 0; from 15 with delta
        // +4 gives 19, clamped to 16.
        val to = (from + delta).coerceIn(0, order.lastIndex)
        if (to == from) return
        order = order.toMutableList().apply {
            // Removing first and then inserting at to places the widget at index to of the final
            // list in either direction, and to never exceeds the shortened list's size.
            removeAt(from)
            add(to, widget)
        }
        persist()
    }

    fun moveUp(widget: HomeWidgetId) {
        val index = order.indexOf(widget)
        // Covers both the first position and a widget missing from order (-1).
        if (index <= 0) return
        order = order.toMutableList().apply {
            val above = this[index - 1]
            this[index - 1] = widget
            this[index] = above
        }
        persist()
    }

    fun moveDown(widget: HomeWidgetId) {
        val index = order.indexOf(widget)
        // The widget already at the last index, or a missing one, stays put.
        if (index < 0 || index >= order.lastIndex) return
        order = order.toMutableList().apply {
            val below = this[index + 1]
            this[index + 1] = widget
            this[index] = below
        }
        persist()
    }

    /** Restore the shipped default widget set and order. */
    fun reset() {
        // The favorite-names flag and both one-time flags stay as they are, so init will not add
        // the recommended set again.
        order = DEFAULT_ORDER
        enabled = DEFAULT_ENABLED
        weatherLayout = WeatherWidgetLayout.Minimal
        calendarLayout = CalendarWidgetLayout.NextEvent
        persist()
        prefs.edit()
            .putString(KEY_WEATHER_LAYOUT, weatherLayout.name)
            .putString(KEY_CALENDAR_LAYOUT, calendarLayout.name)
            .apply()
    }

    private fun loadOrder(): List<HomeWidgetId> {
        val stored = prefs.getString(KEY_ORDER, null)
            ?.split(',')
            ?.mapNotNull { name -> HomeWidgetId.entries.firstOrNull { it.name == name } }
            .orEmpty()
        // Stored entries come first and distinct keeps the first occurrence, so saved positions
        // win and unsaved entries follow in declaration order. With nothing stored the result is
        // every entry except the two excluded, not DEFAULT_ORDER.
        val merged = (stored + HomeWidgetId.entries)
            .filterNot { it == HomeWidgetId.WEATHER_RADAR || it == HomeWidgetId.QUICK_AI }
            .distinct()
            .take(HomeWidgetId.entries.size)
        return merged.ifEmpty { DEFAULT_ORDER }
    }

    private fun loadEnabled(currentOrder: List<HomeWidgetId>): Set<HomeWidgetId> {
        // A missing key falls back to the defaults, while a stored empty set stays empty.
        if (!prefs.contains(KEY_ENABLED)) return DEFAULT_ENABLED
        val stored = prefs.getStringSet(KEY_ENABLED, emptySet())
            ?.mapNotNull { name -> HomeWidgetId.entries.firstOrNull { it.name == name } }
            .orEmpty()
            .filterNot { it == HomeWidgetId.WEATHER_RADAR || it == HomeWidgetId.QUICK_AI }
            .toSet()
        // Keep only widgets present in the current order.
        return stored.intersect(currentOrder.toSet())
    }

    private inline fun <reified T : Enum<T>> loadEnum(key: String, fallback: T): T {
        val raw = prefs.getString(key, null) ?: return fallback
        // Matches by constant name; an unknown stored name falls back.
        return enumValues<T>().firstOrNull { it.name == raw } ?: fallback
    }

    private fun persist() {
        // Order is stored as a comma-joined name string, which loadOrder splits on commas.
        prefs.edit()
            .putString(KEY_ORDER, order.joinToString(",") { it.name })
            .putStringSet(KEY_ENABLED, enabled.map { it.name }.toSet())
            .putString(KEY_WEATHER_LAYOUT, weatherLayout.name)
            .putString(KEY_CALENDAR_LAYOUT, calendarLayout.name)
            .apply()
    }

    private companion object {
        /**
         * These strings are storage keys; changing one orphans the data already saved under it.
         */
        const val PREFS_NAME = "anonincog_home_dashboard_v1"
        const val KEY_ORDER = "widget_order"
        const val KEY_ENABLED = "widget_enabled"
        const val KEY_FAVORITE_NAMES = "favorite_names"
        const val KEY_WEATHER_LAYOUT = "weather_layout"
        const val KEY_CALENDAR_LAYOUT = "calendar_layout"
        const val KEY_VC132_WIDGETS_ADDED = "vc132_widgets_added"
        const val KEY_VC141_PREMIUM_APPS_ADDED = "vc141_premium_apps_added"

        /**
         * Added to enabled once, in init.
         */
        val VC132_RECOMMENDED = setOf(
            HomeWidgetId.WEATHER,
            HomeWidgetId.UNREAD_INBOX,
            HomeWidgetId.QUICK_MESSAGE,
            HomeWidgetId.STORY_CAMERA,
            HomeWidgetId.FRIENDS_STORIES,
            HomeWidgetId.TRANSLATOR,
            HomeWidgetId.SAFETY_TIMER,
            HomeWidgetId.EMERGENCY_CONTACTS,
            HomeWidgetId.CALENDAR,
            HomeWidgetId.UPDATES,
            HomeWidgetId.SECURE_NOTES,
        )

        /**
         * Used by reset and only as the load fallback when the merged order is empty.
         */
        val DEFAULT_ORDER = listOf(
            HomeWidgetId.UNREAD_INBOX,
            HomeWidgetId.FRIENDS_STORIES,
            HomeWidgetId.QUICK_MESSAGE,
            HomeWidgetId.FAVORITES,
            HomeWidgetId.WEATHER,
            HomeWidgetId.ANONINCOG_APPS,
            HomeWidgetId.STATUS,
            HomeWidgetId.STORY_CAMERA,
            HomeWidgetId.TRANSLATOR,
            HomeWidgetId.SAFETY_TIMER,
            HomeWidgetId.EMERGENCY_CONTACTS,
            HomeWidgetId.CALENDAR,
            HomeWidgetId.UPDATES,
            HomeWidgetId.SECURE_NOTES,
            HomeWidgetId.TIMELINE,
            HomeWidgetId.CHECK_INS,
            HomeWidgetId.WAYPOINTS,
        )

        /**
         * Used when no enabled set has been stored and by reset.
         */
        val DEFAULT_ENABLED = setOf(
            HomeWidgetId.UNREAD_INBOX,
            HomeWidgetId.FRIENDS_STORIES,
            HomeWidgetId.QUICK_MESSAGE,
            HomeWidgetId.FAVORITES,
            HomeWidgetId.WEATHER,
            HomeWidgetId.STATUS,
        )
    }
}

@Composable
internal fun rememberHomeDashboardState(): HomeDashboardState {
    val context = LocalContext.current.applicationContext
    // Keyed on the application context, so recomposition reuses one instance and no Activity is
    // held.
    return remember(context) { HomeDashboardState(context) }
}
