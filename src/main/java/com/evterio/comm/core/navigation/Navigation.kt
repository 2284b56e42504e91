/*
 * Drives the app's top-level navigation from session state. InRangeNav reads unlock, account,
 * lock-change and home-page state from SessionViewModel, resolves a SessionGate, and runs one
 * LaunchedEffect that moves the single NavHostController between the restore, account, unlock and
 * forced-lock screens and then to the default or deep-linked route. NavHost registers every route.
 * Tab-level screens are wrapped in Shell, which adds the wallpaper, a snackbar fed by
 * GlobalErrorBus, and a bottom bar with unread and missed-call badges. ProtectedSection hides its
 * content behind a credential dialog until the user authorizes.
 */
package com.evterio.comm.core.navigation

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.evterio.comm.core.design.LocalTacticalMode
import com.evterio.comm.core.design.TacticalColors
import com.evterio.comm.core.runtime.RuntimeUiViewModel
import com.evterio.comm.domain.policy.SessionGate
import com.evterio.comm.domain.policy.SessionGatePolicy
import com.evterio.comm.feature.alerts.AlertsScreen
import com.evterio.comm.feature.alerts.CrossAppAlertDetailScreen
import com.evterio.comm.feature.auth.CredentialAuthorizationDialog
import com.evterio.comm.feature.auth.InRangeAccountScreen
import com.evterio.comm.feature.auth.UnlockScreen
import com.evterio.comm.feature.call.CallsScreen
import com.evterio.comm.feature.channels.ChannelsScreen
import com.evterio.comm.feature.channels.CreateGroupScreen
import com.evterio.comm.feature.communities.CommunitiesScreen
import com.evterio.comm.feature.communities.CommunityDetailsScreen
import com.evterio.comm.feature.communities.CreateCommunityGroupScreen
import com.evterio.comm.feature.gymdates.GymDatesScreen
import com.evterio.comm.feature.home.CheckInHistoryScreen
import com.evterio.comm.feature.home.ContactDevicesScreen
import com.evterio.comm.feature.home.HomeScreen
import com.evterio.comm.feature.home.IdentityScreen
import com.evterio.comm.feature.home.MyDevicesScreen
import com.evterio.comm.feature.home.ProfileScreen
import com.evterio.comm.feature.home.QueueScreen
import com.evterio.comm.feature.people.ContactScreen
import com.evterio.comm.feature.people.PeopleScreen
import com.evterio.comm.feature.people.PhoneContactsScreen
import com.evterio.comm.feature.people.ScanQrScreen
import com.evterio.comm.feature.settings.AboutScreen
import com.evterio.comm.feature.settings.AppLockSettingsScreen
import com.evterio.comm.feature.settings.AppUpdatesScreen
import com.evterio.comm.feature.settings.AppWallpaperLayer
import com.evterio.comm.feature.settings.ChatsSettingsScreen
import com.evterio.comm.feature.settings.CrossAppAlertsSettingsScreen
import com.evterio.comm.feature.settings.DiagnosticsScreen
import com.evterio.comm.feature.settings.HistoryLinkScreen
import com.evterio.comm.feature.settings.NotificationSettingsScreen
import com.evterio.comm.feature.settings.PanicSettingsScreen
import com.evterio.comm.feature.settings.PrivacyGestureEnrollmentScreen
import com.evterio.comm.feature.settings.SettingsScreen
import com.evterio.comm.feature.updates.UpdatesScreen
import com.evterio.comm.feature.waypoints.WaypointDrawerScreen
import kotlinx.coroutines.flow.first

/**
 * The optional open parameters describe a deep link. A non-blank openChannelId wins over
 * openRoute, and onOpenDestinationConsumed runs only after navigation to the requested destination
 * has produced a back-stack entry.
 */
@Composable fun InRangeNav(openRoute: String? = null, openChannelId: String? = null, openMessageId: String? = null, onOpenDestinationConsumed: () -> Unit = {}, model: SessionViewModel = hiltViewModel()) {
    val root = rememberNavController()
    val unlocked by model.unlocked.collectAsState()
    val account by model.account.collectAsState()
    val mustChange by model.mustChangeLocalLock.collectAsState()
    val homePage by model.homePage.collectAsState()
    val gate = SessionGatePolicy.resolve(account)
    // The default route is chosen from the home-page setting. It is only trusted once
    // homePage.ready is true, which the effect below waits for.
    val defaultRoute = if (homePage.enabled) "home" else "channels"
    // Built into a route string and recomputed only when one of the three inputs changes. For
    // example, channel "a b" with message "m1" gives "chat?channelId=a%20b&messageId=m1". A blank
    // channel falls back to openRoute, and a blank or null openRoute gives null.
    val requestedRoute = remember(openRoute, openChannelId, openMessageId) {
        openChannelId?.takeIf { it.isNotBlank() }?.let { channel ->
            buildString {
                append("chat?channelId=")
                append(Uri.encode(channel))
                openMessageId?.takeIf { it.isNotBlank() }?.let { message ->
                    append("&messageId=")
                    append(Uri.encode(message))
                }
            }
        } ?: openRoute?.takeIf { it.isNotBlank() }
    }
    // Any change to a key cancels the running pass and starts a new one. The checks run in a fixed
    // order: account gate, lock, home-page readiness, forced lock change, return from unlock, then
    // the target route. Each earlier check returns before the later ones can navigate.
    LaunchedEffect(unlocked, gate, mustChange, requestedRoute, homePage.ready, homePage.enabled) {
        when (gate) {
            // Wait until the account state has resolved.
            SessionGate.Loading -> return@LaunchedEffect
            SessionGate.SignedOut -> {
                // The route check stops repeated passes from pushing the account screen again.
                // popUpTo(0) clears the whole stack, so nothing signed-in stays reachable with
                // back.
                if (root.currentDestination?.route != "account") {
                    root.navigate("account") { popUpTo(0); launchSingleTop = true }
                }
                return@LaunchedEffect
            }
            SessionGate.SignedIn -> Unit
        }
        if (!unlocked) {
            val currentRoute = root.currentDestination?.route
            if (currentRoute != "unlock") {
                root.navigate("unlock") {
                    launchSingleTop = true
                    // The stack is cleared only when leaving a gate screen or an empty stack.
                    // Otherwise unlock is pushed over the current screen so the check further down
                    // can pop back to it.
                    if (currentRoute == null || currentRoute in setOf("session", "account")) popUpTo(0)
                }
            }
            return@LaunchedEffect
        }
        // The default route depends on homePage.enabled, so no routing happens until that state
        // has loaded.
        if (!homePage.ready) return@LaunchedEffect
        if (mustChange) {
            val r = root.currentDestination?.route
            // The test uses startsWith because the registered route carries the "?preferred="
            // query. An exact comparison would re-navigate on every pass.
            if (r == null || !r.startsWith("forceNewLock")) root.navigate("forceNewLock?preferred=") { popUpTo(0); launchSingleTop = true }
            return@LaunchedEffect
        }
        // After an unlock with no deep link pending, the screen that sat under unlock is restored
        // by popping. This only happens when that screen is a real destination rather than a gate
        // screen.
        if (requestedRoute == null && root.currentDestination?.route == "unlock") {
            val previous = root.previousBackStackEntry?.destination?.route
            if (previous != null && previous !in setOf("session", "account", "unlock")) {
                root.popBackStack()
                return@LaunchedEffect
            }
        }
        (requestedRoute ?: if (root.currentDestination?.route in setOf("session", "unlock", "account")) defaultRoute else null)?.let { route ->
            val atRoot = root.currentDestination?.route in setOf("session", "unlock", "account")
            // Keep the default root on the stack as the back target, then push the requested
            // screen above it.
            if (atRoot && requestedRoute != null && route != defaultRoute) {
                // Example: on "unlock" with default "channels" and request "chat?channelId=x", the
                // stack is first reset to channels. Chat is then pushed above it, so back from
                // chat lands on channels.
                root.navigate(defaultRoute) { popUpTo(0); launchSingleTop = true }
            }
            root.navigate(route) {
                launchSingleTop = true
                // The stack is cleared only when the target replaces a gate screen directly. When
                // a requested route was just stacked on the default, the default must survive.
                // When not at a gate screen, the requested route is simply pushed on top of the
                // current one.
                if (atRoot && (requestedRoute == null || route == defaultRoute)) popUpTo(0)
            }
            if (requestedRoute != null) {
                // Report the requested destination as consumed once navigation has produced a
                // back-stack entry.
                root.currentBackStackEntryFlow.first { current ->
                    current.destination.route != null
                }
                onOpenDestinationConsumed()
            }
        }
    }
    // Starting at "session" shows the restoring screen until the gate resolves and the effect
    // above replaces it.
    NavHost(root, startDestination = "session", modifier = Modifier.fillMaxSize().navigationBarsPadding()) {
        composable("session") { SessionRestoringScreen() }
        composable("account") { InRangeAccountScreen() }
        composable("unlock") { UnlockScreen(onUnlocked = {}) }
        // Routes wrapped in Shell get the bottom bar and snackbar. Unwrapped routes such as
        // community, chat and unlock draw full screen without them.
        composable("home") { Shell(root) { HomeScreen(root) } }
        composable("channels") { Shell(root) { ChannelsScreen(root) } }
        composable("gym_dates") { Shell(root) { GymDatesScreen(root) } }
        composable("calls") { Shell(root) { CallsScreen(root) } }
        composable("communities") { Shell(root) { CommunitiesScreen(root) } }
        composable("community/{communityId}", arguments = listOf(navArgument("communityId") { type = NavType.StringType })) { CommunityDetailsScreen(root, Uri.decode(it.arguments?.getString("communityId").orEmpty())) }
        composable("createCommunityGroup/{communityId}", arguments = listOf(navArgument("communityId") { type = NavType.StringType })) { CreateCommunityGroupScreen(root) }
        // Both arguments are optional query parameters: updateId defaults to null and capture
        // defaults to false.
        composable("updates?updateId={updateId}&capture={capture}", arguments = listOf(navArgument("updateId"){type=NavType.StringType;nullable=true;defaultValue=null}, navArgument("capture"){type=NavType.BoolType;defaultValue=false})) { UpdatesScreen(root) }
        composable("people?add={add}", arguments = listOf(navArgument("add"){type=NavType.StringType;nullable=true;defaultValue=null})) { Shell(root) { PeopleScreen(root) } }
        composable("phoneContacts") { PhoneContactsScreen(root) }
        composable("people/{contactId}", arguments = listOf(navArgument("contactId") { type = NavType.StringType })) { ContactScreen(root) }
        composable("contactDevices/{remoteUserId}", arguments = listOf(navArgument("remoteUserId") { type = NavType.StringType })) { ContactDevicesScreen(root) }
        composable("scanQr") { ScanQrScreen(root) }
        composable("aiChat?prompt={prompt}", arguments = listOf(navArgument("prompt"){type=NavType.StringType;nullable=true;defaultValue=null})) { with(ChatAiDestination(root)) { invoke(it) } }
        composable("identity") { IdentityScreen(root) }
        composable("appUpdates") { AppUpdatesScreen(root) }
        composable("profile") { ProfileScreen(root) }
        composable("createGroup") { CreateGroupScreen(root) }
        composable("group/{channelId}", arguments = listOf(navArgument("channelId") { type = NavType.StringType })) { with(GroupDetailsDestination(root)) { invoke(it) } }
        composable("chatTool?channelId={channelId}&tool={tool}", arguments = listOf(navArgument("channelId"){type=NavType.StringType}, navArgument("tool"){type=NavType.StringType})) { with(ChatToolDestination(root)) { invoke(it) } }
        // All three arguments are nullable with null defaults, so the string built for a deep link
        // matches this pattern even when messageId and openTool are omitted.
        composable("chat?channelId={channelId}&messageId={messageId}&openTool={openTool}", arguments = listOf(navArgument("channelId"){type=NavType.StringType;nullable=true;defaultValue=null}, navArgument("messageId"){type=NavType.StringType;nullable=true;defaultValue=null}, navArgument("openTool"){type=NavType.StringType;nullable=true;defaultValue=null})) { with(ChatWithCallsDestination(root)) { invoke(it) } }
        composable("waypoints?channelId={channelId}", arguments = listOf(navArgument("channelId") { type = NavType.StringType; nullable = true; defaultValue = null })) { Shell(root) { WaypointDrawerScreen(root) } }
        composable("crossAppAlert/{eventId}", arguments = listOf(navArgument("eventId") { type = NavType.StringType })) { Shell(root) { CrossAppAlertDetailScreen(root) } }
        composable("forceNewLock?preferred={preferred}", arguments = listOf(navArgument("preferred") {
            type = NavType.StringType
            nullable = true
            defaultValue = null
        })) { ForceNewLockRoute(root, defaultRoute)(this, it) }
        composable("appLock") { Shell(root) { AppLockSettingsScreen(root) } }
        composable("privacyGesture/{purpose}", arguments = listOf(navArgument("purpose") { type = NavType.StringType })) { Shell(root) { PrivacyGestureEnrollmentScreen(root) } }
        composable("queue") { Shell(root) { QueueScreen(root) } }
        composable("checkins") { Shell(root) { CheckInHistoryScreen(root) } }
        composable("devices") { Shell(root) { MyDevicesScreen(root) } }
        composable("historyLink") { HistoryLinkScreen(root) }
        composable("diagnostics") { Shell(root) { DiagnosticsScreen(root) } }
        composable("feedback?category={category}", arguments = listOf(navArgument("category"){type=NavType.StringType;nullable=true;defaultValue=null})) { Shell(root) { FeedbackRoute(root, it) } }
        composable("about") { Shell(root) { AboutScreen(root) } }
        composable("alerts") { Shell(root) { AlertsScreen(root) } }
        composable("emergency") { Shell(root) { ComposableSingletonsNavigation.emergencyContent() } }
        composable("panicSettings") { Shell(root) { PanicSettingsScreen(root) } }
        composable("notificationSettings") { Shell(root) { NotificationSettingsScreen(root) } }
        composable("crossAppAlertsSettings") { Shell(root) { CrossAppAlertsSettingsScreen(root) } }
        composable("chatSettingsGlobal") { Shell(root) { ChatsSettingsScreen(root) } }
        composable("runtime/{slotKey}", arguments = listOf(navArgument("slotKey") { type = NavType.StringType })) { RuntimeRoute(root, it) }
        composable("settings") { Shell(root) { SettingsScreen(root) } }
    }
}

/**
 * The authorized flag lives in remember, so it resets whenever this section leaves composition and
 * the dialog is shown again. Until then, a plain background covers the content. Dismissing the
 * dialog pops back, or resets the stack to channels when there is nothing to pop.
 */
@Composable private fun ProtectedSection(root: NavHostController, title: String, content: @Composable () -> Unit) {
    var authorized by remember { mutableStateOf(false) }
    if (authorized) content() else {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        CredentialAuthorizationDialog(
            title = "UNLOCK ${title.uppercase()}",
            allowBiometric = true,
            onDismiss = { if (!root.popBackStack()) root.navigate("channels") { popUpTo(0); launchSingleTop = true } },
            onAuthorized = { authorized = true }
        )
    }
}

// Shown at the start destination while the session is being restored.
@Composable internal fun SessionRestoringScreen() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator()
            Text("RESTORING ANONINCOG ACCOUNT")
        }
    }
}

/**
 * Each Shell-wrapped destination composes its own Shell. It gets its badge and runtime models from
 * hiltViewModel and its own SnackbarHostState.
 */
@Composable internal fun Shell(root: NavHostController, badgeModel: ShellBadgeViewModel = hiltViewModel(), content: @Composable () -> Unit) {
    val snackbar = remember { SnackbarHostState() }
    val unreadCounts by badgeModel.unreadMessages.collectAsState()
    val pendingCount by badgeModel.pendingRequests.collectAsState()
    val missedCallBadge by badgeModel.unseenMissedCalls.collectAsState()
    // Observe the active back-stack entry so the selected item follows route changes made elsewhere.
    val entry by root.currentBackStackEntryAsState()
    val currentRoute = entry?.destination?.route
    val homePage by badgeModel.homePage.collectAsState()
    val tactical = LocalTacticalMode.current
    val runtimeModel: RuntimeUiViewModel = hiltViewModel()
    val runtimeFlags by runtimeModel.features.collectAsState()
    // Badges show unless the VC-185 features are enabled without the badge capability.
    val runtimeBadges = runtimeFlags["vc185_features"]?.enabled != true ||
        runtimeModel.runtime.existingCapability("vc185_badges")
    // Compact navigation needs both the runtime flag enabled and runtime support. It only shrinks
    // the bar height from 60dp to 56dp.
    val compactTacticalNavigation = runtimeFlags["vc185_navigation"]?.enabled == true &&
        runtimeModel.runtime.supported("vc185_navigation")
    // Keyed on Unit, so errors are collected for as long as this Shell is composed. showSnackbar
    // suspends until each message is dismissed, so errors are shown one at a time.
    LaunchedEffect(Unit) { GlobalErrorBus.errors.collect { snackbar.showSnackbar(it) } }
    // Home is listed first, and only when the home page is enabled. This matches the defaultRoute
    // choice in InRangeNav.
    val items = if (homePage.enabled) listOf("home" to "Home", "calls" to "Calls", "channels" to "Chats", "communities" to "Community", "settings" to "Settings")
    else listOf("channels" to "Chats", "calls" to "Calls", "communities" to "Community", "settings" to "Settings")
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The wallpaper sits below a transparent Scaffold.
        AppWallpaperLayer()
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }, containerColor = Color.Transparent, contentWindowInsets = WindowInsets(0, 0, 0, 0), bottomBar = {
        Column {
            if (tactical) HorizontalDivider(thickness = 1.dp, color = TacticalColors.divider)
            NavigationBar(
                modifier = Modifier.height(if (compactTacticalNavigation) 56.dp else 60.dp),
                containerColor = if (tactical) TacticalColors.backgroundAlt else MaterialTheme.colorScheme.surface,
                tonalElevation = if (tactical) 0.dp else 1.dp
            ) {
            // Selection compares the exact route string. This works because every item route is
            // registered without arguments.
            items.forEach { (route, label) ->
                NavigationBarItem(
                    selected = currentRoute == route,
                    onClick = { root.navigate(route) { popUpTo(items.first().first) { saveState = true }; launchSingleTop = true; restoreState = true } },
                    icon = {
                        val unreadCount = when (route) {
                            "channels" -> unreadCounts
                            "calls" -> missedCallBadge
                            else -> 0
                        }
                        if (runtimeBadges && unreadCount > 0) androidx.compose.material3.BadgedBox(badge = {
                            androidx.compose.material3.Badge {
                                // Counts above 99 are capped in the label. For example, 150 shows
                                // as "99+" and 42 shows as "42".
                                AutoSizeAndroidText(if (unreadCount > 99) "99+" else unreadCount.toString(), maxLines = 1)
                            }
                        }) { TacticalIcon(route) } else TacticalIcon(route)
                    },
                    label = { Text(label) },
                    colors = if (tactical) NavigationBarItemDefaults.colors(
                        selectedIconColor = TacticalColors.accent,
                        selectedTextColor = TacticalColors.accent,
                        indicatorColor = TacticalColors.accent.copy(alpha = 0.16f),
                        unselectedIconColor = TacticalColors.textSecondary,
                        unselectedTextColor = TacticalColors.textSecondary
                    ) else NavigationBarItemDefaults.colors()
                )
            }
            }
        }
    }) { padding ->
        Box(Modifier.padding(padding).statusBarsPadding().padding(top = 8.dp)) { content() }
    }
    }
}
