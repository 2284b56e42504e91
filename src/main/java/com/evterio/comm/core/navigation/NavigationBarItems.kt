/*
 * Draws one bottom navigation bar item for each (route, label) pair, working out a badge count and
 * a selected flag per item and passing both to NavigationItemIcon and NavigationItemLabel. The
 * selected flag compares currentRoute with each route, sometimes by prefix, so one tab can stay
 * lit across several screens. A click navigates to the item's route, keeping one saved back stack
 * per tab.
 */
package com.evterio.comm.core.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

import com.evterio.comm.core.design.TacticalColors

@Composable
internal fun RowScope.NavigationBarItems(
    items: List<Pair<String, String>>,
    runtimeBadges: Boolean,
    currentRoute: String?,
    tactical: Boolean,
    nav: NavHostController,
    unreadMessages: State<Int>,

    unseenMissedCalls: State<Int>
) {
    items.forEach { (route, label) ->
        val badgeCount = if (runtimeBadges) {
            when (route) {
                "channels" -> unreadMessages.value
                "calls" -> unseenMissedCalls.value
                else -> 0
            }
        } else {
            0
        }
        // Home and Communities tabs stay selected for their sub-routes
        val isSelected = when (route) {
            "home" -> {
                // A null currentRoute fails every check, because each `?.startsWith(...) == true`
                // yields false; for example, "waypoints/3" or "updates" selects Home.
                currentRoute == "home" ||
                currentRoute == "alerts" ||
                currentRoute?.startsWith("updates") == true ||
                currentRoute?.startsWith("waypoints") == true ||
                currentRoute?.startsWith("crossAppAlert") == true
            }
            "communities" -> {
                // The "community/" prefix includes the slash, so only nested community routes
                // match; "createCommunityGroup" matches with any suffix.
                currentRoute == "communities" ||
                    currentRoute?.startsWith("community/") == true ||
                    (currentRoute?.startsWith("createCommunityGroup") == true)
            }
            "channels" -> currentRoute == "channels"
            else -> currentRoute == route
        }

        NavigationBarItem(
            selected = isSelected,
            onClick = {
                nav.navigate(route) {
                    // Popping to the graph's start destination with saveState stops switching tabs
                    // from stacking screens, and it stores the popped screens' state so that
                    // restoreState can bring it back when the tab is reopened.
                    popUpTo(nav.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // Tapping the tab that is already showing reuses the top entry instead of
                    // pushing a duplicate.
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = {
                NavigationItemIcon(
                    tactical = tactical,
                    selected = isSelected,
                    badgeCount = badgeCount,
                    route = route,
                    label = label
                )
            },
            label = {
                NavigationItemLabel(selected = isSelected, label = label)
            },
            alwaysShowLabel = true,
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = if (tactical) TacticalColors.oliveBright else MaterialTheme.colorScheme.primary,
                selectedTextColor = if (tactical) TacticalColors.oliveBright else MaterialTheme.colorScheme.primary,
                indicatorColor = if (tactical) TacticalColors.oliveBright.copy(alpha = 0.10f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.09f),
                unselectedIconColor = if (tactical) TacticalColors.textMuted else MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = if (tactical) TacticalColors.textMuted else MaterialTheme.colorScheme.onSurfaceVariant
            )
        )
    }
}
