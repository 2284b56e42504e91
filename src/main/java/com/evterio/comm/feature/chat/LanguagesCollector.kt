/*
 * Rebuilds the model's available language list each time a runtime feature map is emitted. It
 * reads the languages array of the chat_translation_languages feature only when the runtime
 * reports that feature as supported. Entries are trimmed, and only non-empty ones of at most 80
 * characters are kept.
 */
package com.evterio.comm.feature.chat

import com.evterio.comm.core.runtime.RuntimeFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal class LanguagesCollector<T>(
    private val scope: CoroutineScope,
    private val model: ChatTranslationViewModel,
) : FlowCollector<Map<String, RuntimeFeature>> {
    override suspend fun emit(it: Map<String, RuntimeFeature>) {
        // Malformed remote config falls back to no extra languages
        val supported = runCatching {
            it["chat_translation_languages"]
                ?.takeIf { model.runtime.supported("chat_translation_languages") }
                ?.config
                ?.get("languages")
                ?.jsonArray
                ?.mapNotNull { item -> item.jsonPrimitive.contentOrNull?.trim()?.takeIf { value -> value.isNotEmpty() && value.length <= 80 } }
        }.getOrDefault(emptyList())
        // Installed languages first, then remote ones, without case-insensitive duplicates
        model._availableLanguages.value = (model.installedLanguageCatalog + supported.orEmpty()).distinctBy { value -> value.lowercase() }
    }
}
