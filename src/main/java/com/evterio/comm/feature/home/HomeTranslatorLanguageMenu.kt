package com.evterio.comm.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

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
