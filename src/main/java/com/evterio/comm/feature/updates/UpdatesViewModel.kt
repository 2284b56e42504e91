/*
 * Backs a stories screen: it pages contact updates through a Supabase RPC, holds one locally
 * prepared photo or video that can be cropped or trimmed, and publishes text or media updates. A
 * text-only update is a single RPC call. A media update runs a draft RPC, then a storage upload,
 * then a publish RPC, and on failure it rolls back by deleting the upload and cancelling the
 * draft. The flags loading, mediaBusy and publishing block re-entry, and the prepared media file
 * is deleted when it is replaced, cleared or published, or when the view model is cleared.
 */
package com.evterio.comm.feature.updates

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.domain.model.InRangeContact
import com.evterio.comm.domain.repository.PeopleRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

@HiltViewModel
class UpdatesViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val client: SupabaseClient,
    private val people: PeopleRepository,
    identityManager: LocalIdentityManager,
    private val externalActivityGuard: ExternalActivityGuard,
    @ApplicationContext private val context: Context
) : ViewModel() {
    /**
     * Comes from the "updateId" navigation argument, or an empty string when it is absent.
     */
    val targetUpdateId: String = savedStateHandle["updateId"] ?: ""
    /**
     * True only when a "capture" argument is present and equals true.
     */
    val autoCapture: Boolean = savedStateHandle.get<Boolean>("capture") == true
    private val _updates = MutableStateFlow<List<ContactUpdate>>(emptyList())
    val updates = _updates.asStateFlow()
    /**
     * publish reads contacts.value, which stays the empty initial list until something has
     * collected this flow.
     */
    val contacts = people.trustedContacts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val identity = identityManager.identity.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val loading = MutableStateFlow(false)
    val publishing = MutableStateFlow(false)
    val mediaBusy = MutableStateFlow(false)
    private val _preparedMedia = MutableStateFlow<PreparedUpdateMedia?>(null)
    val preparedMedia = _preparedMedia.asStateFlow()
    val message = MutableStateFlow<String?>(null)

    /**
     * The first page loads as soon as the view model is created.
     */
    init {
        refresh()
    }

    fun beginExternalActivity() = externalActivityGuard.begin()
    fun completeExternalActivity() = externalActivityGuard.complete()

    fun refresh() = viewModelScope.launch { load(before = null, append = false) }

    fun loadMore() = viewModelScope.launch {
        // Cursor paging uses the createdAt of the last loaded row as p_before. With an empty list,
        // before is null, so the first page is fetched and appended.
        val oldest = _updates.value.lastOrNull()
        load(before = oldest?.createdAt, append = true)
    }

    private suspend fun load(before: String?, append: Boolean) {
        // Only one load runs at a time. A second call returns instead of waiting, so a loadMore
        // issued during a refresh is dropped.
        if (loading.value) return
        loading.value = true
        runCatching {
            val result = client.postgrest.rpc(
                "list_contact_updates_v2",
                buildJsonObject {
                    put("p_limit", 50)
                    if (before != null) put("p_before", before)
                }
            )
            val page = result.decodeList<ContactUpdate>()
            // distinctBy keeps the first occurrence of each id. For example, existing [a, b] plus
            // page [b, c] gives [a, b, c], and the already-loaded b wins.
            _updates.value = if (append) (_updates.value + page).distinctBy { it.id } else page
            message.value = null
        }.onFailure {
            // The current list is left unchanged on failure.
            message.value = "Stories could not be synchronized. Pull to retry."
        }
        loading.value = false
    }

    fun prepareSelectedMedia(uri: Uri?) {
        if (uri == null || mediaBusy.value) return
        viewModelScope.launch {
            mediaBusy.value = true
            runCatching { UpdateMediaProcessor.prepare(context, uri) }
                .onSuccess {
                    // The old file is deleted only after the new media is prepared, so a failed
                    // pick keeps the previous selection.
                    _preparedMedia.value?.file?.delete()
                    _preparedMedia.value = it
                    message.value = null
                }
                .onFailure { message.value = it.message ?: "Selected media could not be prepared." }
            mediaBusy.value = false
        }
    }

    fun cropPhoto() {
        val current = _preparedMedia.value
        // Returns when nothing is prepared, when the media is not a photo, or while other media
        // work runs.
        if (current?.kind != "photo" || mediaBusy.value) return
        viewModelScope.launch {
            mediaBusy.value = true
            runCatching { UpdateMediaProcessor.cropSquare(context, current) }
                .onSuccess {
                    _preparedMedia.value = it
                    message.value = null
                }
                .onFailure { message.value = it.message ?: "Photo crop failed." }
            mediaBusy.value = false
        }
    }

    fun trimVideo(startMs: Long, endMs: Long) {
        val current = _preparedMedia.value
        if (current?.kind != "video" || mediaBusy.value) return
        viewModelScope.launch {
            mediaBusy.value = true
            runCatching { UpdateMediaProcessor.trimVideo(context, current, startMs, endMs) }
                .onSuccess {
                    _preparedMedia.value = it
                    message.value = null
                }
                .onFailure { message.value = it.message ?: "Video trim failed." }
            mediaBusy.value = false
        }
    }

    fun clearPreparedMedia() {
        // Refuses while an upload or processing step might still be reading the file.
        if (publishing.value || mediaBusy.value) return
        _preparedMedia.value?.file?.delete()
        _preparedMedia.value = null
    }

    fun publish(
        body: String,
        privacy: String,
        selectedContactIds: Set<String>,
        done: () -> Unit
    ): Job = viewModelScope.launch {
        val media = _preparedMedia.value
        // Needs either media or a non-blank body. The check runs inside the coroutine, so a
        // rejected call still returns a Job.
        if (publishing.value || (media == null && body.isBlank())) return@launch
        publishing.value = true
        val selected = contacts.value.filter { it.id in selectedContactIds }
        // Contacts without a remoteUserId are skipped, and repeated ids are sent once.
        val ids = selected.mapNotNull(InRangeContact::remoteUserId).distinct()
        // Both RPC paths append this builder, so text and media updates send identical audience
        // fields.
        val privacyArguments: JsonObjectBuilder.() -> Unit = {
            put("p_privacy", privacy)
            putJsonArray("p_selected_user_ids") {
                ids.forEach { add(JsonPrimitive(it)) }
            }
            putJsonArray("p_excluded_user_ids") {
                ids.forEach { add(JsonPrimitive(it)) }
            }
        }
        var activeDraft: UpdateMediaDraftWire? = null
        var uploaded = false
        runCatching {
            if (media == null) {
                client.postgrest.rpc(
                    "create_comms_update_v1",
                    buildJsonObject {
                        put("p_body", body.trim())
                        privacyArguments()
                    }
                )
            } else {
                activeDraft = client.postgrest.rpc(
                    "create_comms_update_media_draft_v3",
                    buildJsonObject {
                        put("p_media_kind", media.kind)
                        put("p_body", body.trim())
                        privacyArguments()
                    }
                ).decodeList<UpdateMediaDraftWire>().single()
                val draft = checkNotNull(activeDraft)
                val localFile = media.file
                // The limit is 12,000,000 bytes for a photo and 120,000,000 bytes for any other
                // kind. The range starts at 1, so a 0-byte file throws here after the draft
                // exists, and the rollback then cancels that draft.
                val maxBytes = if (media.kind == "photo") 12_000_000L else 120_000_000L
                if (!localFile.exists() ||
                    localFile.length() !in 1..maxBytes
                ) {
                    throw IllegalArgumentException("Prepared media is invalid.")
                }
                val bucket = client.storage.from("comms-update-media")
                bucket.upload(draft.mediaPath, localFile) {
                    // With upsert off, an object already stored at the draft path makes the upload
                    // fail instead of being overwritten.
                    upsert = false
                    contentType = ContentType.parse(draft.mediaMimeType)
                }
                // Marks that the rollback must also delete the stored object.
                uploaded = true
                val published = client.postgrest.rpc(
                    "publish_comms_update_media_v3",
                    buildJsonObject { put("p_update_id", draft.updateId) }
                ).decodeAs<Boolean>()
                // A false result counts as a failure and goes through the same rollback.
                if (!published) {
                    throw IllegalStateException("Media update was not published.")
                }
            }
        }.onSuccess {
            // The local file is deleted only after the server confirms publication, and then the
            // list is reloaded.
            media?.file?.delete()
            _preparedMedia.value = null
            message.value = null
            done()
            refresh()
        }.onFailure {
            // Rollback runs in its own coroutine, so the message and publishing reset do not wait
            // for it. Failures in each rollback step are swallowed.
            activeDraft?.let { draft ->
                // Roll back the unpublished draft and any object already uploaded for it.
                viewModelScope.launch {
                    if (uploaded) {
                        runCatching { client.storage.from("comms-update-media").delete(draft.mediaPath) }
                    }
                    runCatching {
                        client.postgrest.rpc(
                            "cancel_comms_update_media_draft_v3",
                            buildJsonObject { put("p_update_id", draft.updateId) }
                        )
                    }
                }
            }
            // A non-blank exception message is shown in preference to the generic text.
            message.value = it.message?.takeIf(String::isNotBlank)
                ?: "Story was not shared. Check the audience and try again."
        }
        publishing.value = false
    }

    fun downloadForViewing(update: ContactUpdate, ready: (Uri, String) -> Unit): Job = viewModelScope.launch {
        val path = update.mediaPath ?: return@launch
        val mime = update.mediaMimeType ?: return@launch
        mediaBusy.value = true
        runCatching {
            // Only "video/mp4" gets the mp4 extension. Every other MIME type is saved as jpg.
            val extension = if (mime == "video/mp4") "mp4" else "jpg"
            val directory = File(context.cacheDir, "shared/updates").apply { mkdirs() }
            // The name depends only on the update id, so opening the same story again overwrites
            // its cached copy.
            val target = File(directory, "remote-${update.id}.$extension")
            client.storage.from("comms-update-media").downloadAuthenticatedTo(path, target)
            require(target.exists() && target.length() > 0) { "Story media download was empty." }
            // The authority is the package name plus ".files". getUriForFile throws unless that
            // provider's paths cover the cache directory shared/updates, which would land in the
            // failure branch.
            FileProvider.getUriForFile(context, context.packageName + ".files", target) to mime
        }.onSuccess { (uri, type) ->
            message.value = null
            ready(uri, type)
        }.onFailure {
            message.value = "Story media could not be opened."
        }
        mediaBusy.value = false
    }

    fun markSeen(update: ContactUpdate) = viewModelScope.launch {
        // Own and already-seen updates make no call. The local seen flag changes only after the
        // RPC succeeds, and a failure is silently ignored.
        if (update.own || update.seen) return@launch
        runCatching {
            client.postgrest.rpc("mark_comms_update_seen_v1", buildJsonObject { put("p_update_id", update.id) })
            _updates.value = _updates.value.map {
                if (it.id == update.id) it.copy(seen = true) else it
            }
        }
    }

    /**
     * Removes any prepared file that was never published.
     */
    override fun onCleared() {
        _preparedMedia.value?.file?.delete()
        super.onCleared()
    }
}
