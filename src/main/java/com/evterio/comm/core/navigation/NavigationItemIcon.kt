/*
 * Builds the icon slot of a navigation item, wrapping the route's content in a BadgedBox whose
 * badge is NavigationItemBadge. In tactical mode the badge and content sit in a fixed-size box
 * with a short underline that is coloured only when selected. Otherwise the content is badged with
 * no extra decoration.
 */
package com.evterio.comm.core.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BadgedBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evterio.comm.core.design.TacticalColors

@Composable
internal fun NavigationItemIcon(
    tactical: Boolean,
    selected: Boolean,
    badgeCount: Int,
    route: String,
    label: String
) {
    if (tactical) {
        // The fixed 42 by 34 dp size gives the underline a steady place at the bottom edge. The
        // offset moves the whole box, underline included, 4 dp down without changing the space it
        // takes up.
        Box(
            modifier = Modifier
                .width(42.dp)
                .height(34.dp)
                .offset(y = 4.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            BadgedBox(
                badge = {
                    NavigationItemBadge(badgeCount = badgeCount)
                }
            ) {
                TacticalNavigationItemContent(
                    route = route,
                    label = label,
                    selected = selected
                )
            }

            // Selection underline under the tactical icon
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(22.dp)
                    .height(2.dp)
                    .background(
                        if (selected) TacticalColors.oliveBright else Color.Transparent
                    )
            )
        }
    } else {
        // This branch draws no underline, so selection shows only through the selected flag passed
        // to the content and the item's indicator colours.
        BadgedBox(
            badge = {
                NavigationItemBadge(badgeCount = badgeCount)
            }
        ) {
            NavigationItemContent(
                route = route,
                label = label,
                selected = selected
            )
        }
    }
}
