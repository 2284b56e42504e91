/*
 * Turns a remote-config feature's JSON into a bounded list of typed blocks and draws them as
 * Compose text, cards and buttons. RuntimeSlot reads the feature for its slot key from the view
 * model's features state and asks the model to refresh. It then parses the feature's config
 * through parseBlocks, which caps the block count and string lengths and drops unknown types.
 * safeRoute checks every navigation target against the root allowlist before a click handler is
 * attached, and RuntimeScreen only wraps one slot in a padded full-screen column.
 */
package com.evterio.comm.core.runtime

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * RuntimeSlot — renders the enabled remote-config feature for a given
 * [slotKey] as a column of blocks.
 *
 * The block vocabulary is text/notice/card/button/outlined_button, with a
 * `route` field for in-app navigation. Unknown block types are silently
 * skipped rather than rendered as raw JSON.
 *
 * Route allowlist: a button/card may only navigate to a route whose root is one
 * of [ALLOWED_ROUTE_ROOTS].
 *
 * Nothing renders until an enabled feature with at least one valid block exists
 * for [slotKey].
 */
@Composable
fun RuntimeSlot(
    slotKey: String,
    nav: NavController,
    modifier: Modifier = Modifier,
    model: RuntimeUiViewModel = hiltViewModel(),
) {
    val features by model.features.collectAsState()
    val feature = features[slotKey]
    // The effect sits before the early returns, so it stays in composition while the feature is
    // missing or disabled. Keyed on slotKey, it refreshes on first composition and again only when
    // the key changes.
    LaunchedEffect(slotKey) { model.refresh() }
    if (feature == null || !feature.enabled) return
    // Parsing is remembered per feature value, so a new feature from the flow is reparsed while
    // ordinary recompositions reuse the list.
    val blocks = remember(feature) { parseBlocks(feature.config) }
    if (blocks.isEmpty()) return

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            when (block.type) {
                "text" -> {
                    // The block falls back to the title when the body is blank; if both are blank,
                    // an empty Text is still emitted.
                    Text(
                        text = block.body.ifBlank { block.title },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                "notice" -> ElevatedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Blank title or body lines are left out instead of leaving empty rows in
                        // the card.
                        block.title.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                        block.body.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                "card" -> {
                    // A card whose route is missing or not allowed still renders, just without the
                    // clickable modifier.
                    val route = safeRoute(block.route)
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .then(if (route != null) Modifier.clickable { nav.navigate(route) } else Modifier),
                    ) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            block.title.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
                            block.body.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                "button" -> {
                    val route = safeRoute(block.route)
                    // Unlike cards, buttons are dropped entirely unless they have both an allowed
                    // route and a non-blank label.
                    if (route != null && block.label.isNotBlank()) {
                        Button({ nav.navigate(route) }, Modifier.fillMaxWidth()) { Text(block.label) }
                    }
                }
                "outlined_button" -> {
                    val route = safeRoute(block.route)
                    if (route != null && block.label.isNotBlank()) {
                        OutlinedButton({ nav.navigate(route) }, Modifier.fillMaxWidth()) { Text(block.label) }
                    }
                }
            }
        }
    }
}

/** Full-screen host for a single runtime slot. */
@Composable
fun RuntimeScreen(nav: NavController, slotKey: String) {
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RuntimeSlot(slotKey = slotKey, nav = nav)
    }
}

/**
 * These are the caps applied in parseBlocks: at most ten array entries are read, and titles and
 * labels, bodies and routes are cut to these character counts.
 */
private const val MAX_BLOCKS = 10
private const val MAX_TEXT = 120
private const val MAX_BODY = 600
private const val MAX_ROUTE = 180

private val BLOCK_TYPES = setOf("text", "notice", "card", "button", "outlined_button")

/**
 * Only in-app routes whose root path is on this allowlist can be navigated to
 * from remote-configured content.
 */
private val ALLOWED_ROUTE_ROOTS = setOf(
    "home", "channels", "calls", "communities", "settings", "alerts",
    "feedback", "diagnostics", "about", "identity", "updates", "people",
    "notificationSettings", "chatSettingsGlobal", "crossAppAlertsSettings",
    "devices", "queue", "runtime",
)

/**
 * Routes are trimmed, then allowed only if their root is allowlisted, with a case-sensitive match.
 * For example, " settings/devices?x=1 " has the root settings and comes back trimmed, while
 * "settingsX" or a blank string gives null.
 */
private fun safeRoute(raw: String): String? {
    val route = raw.trim()
    if (route.isBlank()) return null
    val root = route.substringBefore('?').substringBefore('/')  // root is the part before any query string or sub-path
    return if (root in ALLOWED_ROUTE_ROOTS) route else null
}

private fun parseBlocks(config: kotlinx.serialization.json.JsonObject): List<RuntimeBlock> {
    val blocks = config["blocks"] as? JsonArray ?: return emptyList()
    // take runs before filtering, so invalid entries count toward the cap: ten bad entries
    // followed by a good one render nothing. Entries that are not JSON objects are skipped,
    // because runCatching catches the failed jsonObject cast.
    return blocks.take(MAX_BLOCKS).mapNotNull { element ->
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return@mapNotNull null
        // Type matching is case-insensitive, so "Button" becomes "button"; a missing type becomes
        // empty and is rejected.
        val type = obj.string("type").lowercase()
        if (type !in BLOCK_TYPES) return@mapNotNull null
        RuntimeBlock(
            type = type,
            title = obj.string("title").take(MAX_TEXT),
            body = obj.string("body").take(MAX_BODY),
            label = obj.string("label").take(MAX_TEXT),
            route = obj.string("route").take(MAX_ROUTE),
        )
    }
}

/**
 * Returns an empty string when the key is missing, its value is JSON null, or it is not a
 * primitive; numbers and booleans come back as their text content.
 */
private fun kotlinx.serialization.json.JsonObject.string(key: String): String =
    runCatching { this[key]?.jsonPrimitive?.contentOrNull.orEmpty() }
        .getOrDefault("")
