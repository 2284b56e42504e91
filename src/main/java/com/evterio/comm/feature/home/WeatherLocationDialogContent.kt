/*
 * Renders the weather location dialog from caller-owned state and reports every user action
 * through callbacks. The text field writes straight into the shared query state, and the trailing
 * button hands its current value to onSearch. Saved locations appear as scrollable chips that call
 * onRemove, and search results appear as cards that call onAdd. SharpStatusMark paints the bar
 * glyph on a Canvas for the idle search button.
 */
package com.evterio.comm.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Card content of the weather location dialog: search field, saved chips and search results. */
@Composable
internal fun WeatherLocationDialogContent(
    query: MutableState<String>,
    state: HomeWeatherState,
    onAdd: (WeatherLocation) -> Unit,
    onDismiss: () -> Unit,
    onSearch: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The LazyColumn below has weight(1f), so it takes whatever height is left after the header,
    // field, chips and footer keep their natural sizes.
    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("WEATHER LOCATIONS", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onDismiss) { Text("DONE") }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Search city or area") },
            trailingIcon = {
                IconButton(onClick = { onSearch(query.value) }, enabled = !state.searching) {
                    // Branch order matters: while a search runs, the spinner shows and the button
                    // is disabled, so a second search cannot start until state.searching turns
                    // false.
                    when {
                        state.searching -> CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // This branch applies only when no search is running and state.usGlobal is
                        // true; otherwise the plain "GO" label is shown.
                        state.usGlobal -> SharpStatusMark(SharpStatusKind.SIGNAL, tint = MaterialTheme.colorScheme.primary)
                        else -> Text("GO", style = MaterialTheme.typography.labelSmall)
                    }
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text("SAVED", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        // Chips can be wider than the dialog, so the row scrolls sideways; rememberScrollState
        // keeps the scroll position across recompositions.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per saved location; the size check runs at click time against the list read
            // in this composition.
            state.savedLocations.forEach { loc ->
                AssistChip(
                    // The last remaining saved location cannot be removed
                    onClick = { if (state.savedLocations.size > 1) onRemove(loc.id) },
                    label = {
                        Column {
                            // Only the part before the first comma is shown, uppercased: "Paris,
                            // Île-de-France, France" becomes "PARIS". A label with no comma is
                            // shown whole.
                            Text(
                                loc.label
                                    .split(',')
                                    .first()
                                    .uppercase(),
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // The temperature line appears only when cachedWeather returns a value
                            // for this location. roundToInt breaks ties toward positive infinity,
                            // so 21.5 shows as 22° and -3.5 as -3°.
                            state.cachedWeather(loc)?.let {
                                Text(
                                    "${it.temperatureC.roundToInt()}°",
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    },
                )
            }
        }
        HorizontalDivider()
        LazyColumn(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by id lets the list keep item identity when results change. Ids must be
            // distinct within one result set, because LazyColumn rejects duplicate keys.
            items(state.searchResults, key = { it.id }) { loc ->
                SearchResultItem(loc, onAdd)
            }
        }
        Text(
            "Save up to 8 places. Tap a saved chip on Home to switch instantly.",
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** One geocoding result; tapping it saves the place and selects it. */
@Composable
private fun SearchResultItem(location: WeatherLocation, onAdd: (WeatherLocation) -> Unit) {
    // The whole card is the tap target, and it passes the full location object to onAdd.
    Card(onClick = { onAdd(location) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(10.dp)) {
            Text(location.name, style = MaterialTheme.typography.titleSmall)
            Text(location.label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The small square-cut status glyphs of the weather widget. */
internal enum class SharpStatusKind { SIGNAL }

/** Draws [kind] as a hard-edged 18dp glyph: SIGNAL is three rising bars. */
@Composable
internal fun SharpStatusMark(kind: SharpStatusKind, tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(18.dp)) {
        when (kind) {
            SharpStatusKind.SIGNAL -> {
                // The width is split into fifths: bars sit in the first, third and fifth slots
                // with one-fifth gaps between them. At 18dp each bar is 3.6dp wide, starting at x
                // = 0, 7.2 and 14.4.
                val barWidth = size.width / 5
                for (bar in 0..2) {
                    // Bar heights are one third, two thirds and all of the canvas height. The top
                    // offset is height minus bar height, so every bar rests on the bottom edge.
                    val height = size.height * (bar + 1) / 3
                    drawRect(tint, Offset(bar * 2 * barWidth, size.height - height), Size(barWidth, height))
                }
            }
        }
    }
}
