package com.evterio.comm.core.navigation

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The icon of each bottom-bar route. The filled form marks the selected tab and the outlined form
 * the others; a route the bar does not know gets a plain dot rather than failing.
 */
internal fun navigationIcon(route: String, selected: Boolean = true): ImageVector = when (route) {
    "home" -> if (selected) Icons.Filled.Home else Icons.Outlined.Home
    "calls" -> if (selected) Icons.Filled.Call else Icons.Outlined.Call
    "channels" -> if (selected) Icons.AutoMirrored.Filled.Chat else Icons.AutoMirrored.Outlined.Chat
    "communities" -> if (selected) Icons.Filled.Groups else Icons.Outlined.Groups
    "settings" -> if (selected) Icons.Filled.Settings else Icons.Outlined.Settings
    else -> if (selected) Icons.Filled.Circle else Icons.Outlined.Circle
}

/**
 * The route's icon tinted by the surrounding content colour, which NavigationBarItem sets from its
 * selected and unselected colours. The label is announced by the item, so the icon has none.
 */
@Composable
internal fun TacticalIcon(route: String) {
    Icon(navigationIcon(route), contentDescription = null)
}

/**
 * One line of text that shrinks its font until it fits the space it is given, so a badge count
 * such as "99+" stays whole inside the small badge instead of being clipped.
 */
@Composable
internal fun AutoSizeAndroidText(text: String, maxLines: Int = 1) {
    BasicText(
        text = text,
        style = LocalTextStyle.current.copy(color = LocalContentColor.current),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = maxLines,
        autoSize = TextAutoSize.StepBased(minFontSize = 6.sp, maxFontSize = 11.sp),
    )
}

/**
 * The count badge over a tab's icon. Nothing is drawn for a count of 0, and counts above 99 are
 * capped as "99+".
 */
@Composable
internal fun NavigationItemBadge(badgeCount: Int) {
    if (badgeCount > 0) {
        Badge { AutoSizeAndroidText(if (badgeCount > 99) "99+" else badgeCount.toString()) }
    }
}

@Composable
internal fun NavigationItemContent(route: String, label: String, selected: Boolean) {
    Icon(navigationIcon(route, selected), contentDescription = label)
}

/**
 * The tactical bar's icon: slightly smaller, so it and the underline below it fit the fixed
 * 34dp cell of NavigationItemIcon.
 */
@Composable
internal fun TacticalNavigationItemContent(route: String, label: String, selected: Boolean) {
    Icon(navigationIcon(route, selected), contentDescription = label, modifier = Modifier.size(22.dp))
}
