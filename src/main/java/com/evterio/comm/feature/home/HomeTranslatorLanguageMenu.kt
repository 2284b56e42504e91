package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.Locale

internal class HomeTranslatorLanguageMenu(
    private val languages: List<String>,
    private val language: MutableState<String>,
    private val languageMenu: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // One item per entry, in list order; an empty list leaves the menu empty. Choosing an item
        // stores it and closes the menu.
        languages.forEach { lang ->
            DropdownMenuItem(
                text = { Text(languageLabel(lang)) },
                onClick = {
                    language.value = lang
                    languageMenu.value = false
                },
            )
        }
    }
}

/**
 * The menu text for a language: a two- or three-letter code such as "de" reads as its English
 * name ("German"); names and unknown codes are shown as given.
 */
private fun languageLabel(language: String): String =
    language.takeIf { it.length in 2..3 }
        ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH) }
        ?.takeIf { it.isNotBlank() && !it.equals(language, ignoreCase = true) }
        ?: language
