/*
 * Records, previews, sends and plays voice messages for the conversation named by the "channelId"
 * argument. A draft moves from Idle or Notice to Recording, where a meter job publishes the
 * elapsed time and input levels. stopToReady turns it into Ready, and sendReady moves it to
 * Sending, hands the file to AttachmentRepository.queue and returns to Idle; cancelUnsent discards
 * the draft at any point before Sending. Playback of sent attachments is separate: the attachment
 * is opened, a MediaPlayer is prepared asynchronously and a ticker publishes the position.
 * Starting a draft preview releases the attachment player, and starting a new recording releases
 * the attachment player and deletes any existing draft file. A collector on the calls runtime
 * state blocks recording while a call holds the microphone, and the playback speed and enhancement
 * choice persist in the "voice_messages" preferences.
 */
package com.evterio.comm.feature.chat.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.calls.integration.CallsV2Runtime
import com.evterio.comm.calls.state.CallPhase
import com.evterio.comm.calls.state.CallSnapshot
import com.evterio.comm.data.repository.AttachmentRepository
import com.evterio.comm.domain.model.DestructTimer
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns every MediaRecorder and MediaPlayer it creates, and onCleared releases them; the public
 * methods are expected to be called from the main thread, which also runs the viewModelScope
 * coroutines that mutate the same fields.
 */
@HiltViewModel
class VoiceMessageViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @param:ApplicationContext private val context: Context,
    private val attachments: AttachmentRepository,
    private val callsRuntime: CallsV2Runtime,
) : ViewModel() {
    /**
     * A missing argument becomes an empty id, and startRecording then refuses with a notice
     * instead of recording a message that could not be queued.
     */
    private val channelId = Uri.decode(savedStateHandle.get<String>("channelId").orEmpty()).trim()

    private val _recording = MutableStateFlow<VoiceRecordingState>(VoiceRecordingState.Idle)
    val recording: StateFlow<VoiceRecordingState> = _recording.asStateFlow()

    private val _playback = MutableStateFlow<VoicePlaybackState>(VoicePlaybackState.Idle)
    val playback: StateFlow<VoicePlaybackState> = _playback.asStateFlow()

    /**
     * Seeded from the current call state, so a start request made before the collector's first
     * emission is still blocked.
     */
    private val _callBlocksRecording = MutableStateFlow(callUsesMicrophone(callsRuntime.state.value))
    val callBlocksRecording: StateFlow<Boolean> = _callBlocksRecording.asStateFlow()

    /**
     * The draft file currently being written or waiting to send; it is nulled once the file is
     * sent, deleted or abandoned.
     */
    private var recordingFile: File? = null
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var previewPlayer: MediaPlayer? = null
    /**
     * Timestamps come from elapsedRealtime and 0 means unset. For example, started at 10,000,
     * paused from 12,000 to 15,000 and read at 20,000 gives 20,000 - 10,000 - 3,000 = 7,000 ms.
     */
    private var recordingStartedAt = 0L
    private var pausedStartedAt = 0L
    private var totalPausedMs = 0L
    private var meterJob: Job? = null
    private var playbackTicker: Job? = null
    private var callReleaseJob: Job? = null
    /**
     * Holds only 1, 1.5 or 2, both at load time and after cyclePlaybackSpeed.
     */
    private var preferredSpeed = 1f
    private var voiceEnhanced = false

    init {
        // Any other stored value, such as 1.25, falls back to 1.
        preferredSpeed = context.getSharedPreferences("voice_messages", Context.MODE_PRIVATE)
            .getFloat("playback_speed", 1f)
            .takeIf { it == 1f || it == 1.5f || it == 2f }
            ?: 1f
        voiceEnhanced = context.getSharedPreferences("voice_messages", Context.MODE_PRIVATE)
            .getBoolean("voice_enhanced", false)
        viewModelScope.launch {
            callsRuntime.state.collect { call ->
                val inCall = callUsesMicrophone(call)
                if (inCall) {
                    callReleaseJob?.cancel()
                    callReleaseJob = null
                    _callBlocksRecording.value = true
                    if (_recording.value is VoiceRecordingState.Recording) {
                        // Only a live Recording is discarded; a Ready draft survives the call and
                        // can still be sent.
                        cancelUnsent("Voice messages can't be recorded during a call.")
                    }
                } else if (_callBlocksRecording.value) {
                    // Leaving a call does not clear the block at once; if a new call starts within
                    // the grace window, this job is cancelled by the branch above.
                    callReleaseJob?.cancel()
                    // Keep recording blocked briefly after the call until the microphone is released.
                    callReleaseJob = viewModelScope.launch {
                        delay(CALL_MIC_RELEASE_GRACE_MS)
                        // Rechecks the live state after the delay rather than trusting the
                        // emission that started the job.
                        if (!callUsesMicrophone(callsRuntime.state.value)) _callBlocksRecording.value = false
                    }
                }
            }
        }
        // Runs once, when the view model is created.
        pruneAbandonedPlaintext()
    }

    /**
     * Returns true only when a recorder actually started. Each refusal publishes a Notice, except
     * a refusal because a draft or send is already in progress.
     */
    fun startRecording(): Boolean {
        if (channelId.isBlank()) {
            _recording.value = VoiceRecordingState.Notice("Conversation is unavailable.")
            return false
        }
        // Recording, Ready and Sending all reject silently, so an existing draft must be sent or
        // deleted before a new one starts.
        if (_recording.value !is VoiceRecordingState.Idle && _recording.value !is VoiceRecordingState.Notice) return false
        // Checking the live state as well covers the gap before the collector updates the flag.
        if (_callBlocksRecording.value || callUsesMicrophone(callsRuntime.state.value)) {
            _recording.value = VoiceRecordingState.Notice("Voice messages can't be recorded during a call.")
            return false
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            _recording.value = VoiceRecordingState.Notice("Microphone permission is required to record a voice message.")
            return false
        }
        // Frees any attachment playback and any leftover draft before a new file is created.
        releasePlayer(resetState = true)
        deleteDraftFile()
        // startRecorderCandidate publishes its own permission notice on SecurityException;
        // comparing identities means the generic notice is written only if nothing else changed
        // the state.
        val beforeStart = _recording.value
        if (startRecorderCandidate()) return true
        if (_recording.value === beforeStart) {
            _recording.value = VoiceRecordingState.Notice("Microphone is unavailable. Close other apps using it and try again.")
        }
        return false
    }

    /**
     * A locked recording is ignored by releaseToSend and must be finished through sendLocked or
     * deleteRecording.
     */
    fun lockRecording() {
        val current = _recording.value as? VoiceRecordingState.Recording ?: return
        _recording.value = current.copy(locked = true)
    }

    /**
     * Pause time is accumulated into totalPausedMs on resume, so a pause from 12,000 to 15,000
     * adds 3,000 ms that currentElapsedMs subtracts.
     */
    fun pauseOrResume() {
        val current = _recording.value as? VoiceRecordingState.Recording ?: return
        val activeRecorder = recorder ?: return
        runCatching {
            if (current.paused) {
                activeRecorder.resume()
                // The guard skips accounting when no pause start was recorded.
                if (pausedStartedAt > 0L) totalPausedMs += SystemClock.elapsedRealtime() - pausedStartedAt
                pausedStartedAt = 0L
                _recording.value = current.copy(paused = false, level = 0f)
            } else {
                activeRecorder.pause()
                pausedStartedAt = SystemClock.elapsedRealtime()
                _recording.value = current.copy(paused = true, level = 0f)
            }
        }.onFailure {
            _recording.value = current.copy(paused = false)
        }
    }

    /**
     * The release of a hold-to-record gesture sends at once unless the recording was locked.
     */
    fun releaseToSend(timer: DestructTimer, replyToId: String?) {
        val current = _recording.value as? VoiceRecordingState.Recording ?: return
        if (current.locked) return
        // Holds under 700 ms, such as an accidental 500 ms tap, are discarded with a notice
        // instead of being sent.
        if (currentElapsedMs() < 700L) {
            cancelUnsent("Recording was too short.")
            return
        }
        // stopToReady returns null after already publishing a failure notice, so nothing else is
        // needed here.
        if (stopToReady() != null) sendReady(timer, replyToId)
    }

    /**
     * Finishes a locked Recording with the same 700 ms check, or resends a Ready draft, for
     * example one left Ready after a failed queue.
     */
    fun sendLocked(timer: DestructTimer, replyToId: String?) {
        when (_recording.value) {
            is VoiceRecordingState.Recording -> {
                if (currentElapsedMs() < 700L) {
                    cancelUnsent("Recording was too short.")
                    return
                }
                if (stopToReady() != null) sendReady(timer, replyToId)
            }
            is VoiceRecordingState.Ready -> sendReady(timer, replyToId)
            else -> Unit
        }
    }

    fun deleteRecording() {
        cancelUnsent(null)
    }

    /**
     * Ignored while Sending, because the send coroutine still reads the draft file.
     */
    fun cancelUnsent(notice: String? = null) {
        if (_recording.value is VoiceRecordingState.Sending) return
        stopPreview()
        meterJob?.cancel()
        meterJob = null
        recorder?.let {
            // Each step is wrapped separately so a stop that throws, as MediaRecorder does when it
            // captured no data, still lets reset and release run.
            runCatching { it.stop() }
            runCatching { it.reset() }
            runCatching { it.release() }
        }
        recorder = null
        deleteDraftFile()
        recordingStartedAt = 0L
        pausedStartedAt = 0L
        totalPausedMs = 0L
        _recording.value = if (notice == null) VoiceRecordingState.Idle else VoiceRecordingState.Notice(notice)
    }

    /**
     * Only a standalone Notice is cleared; a notice carried inside Ready stays until that draft
     * changes.
     */
    fun consumeRecordingNotice() {
        if (_recording.value is VoiceRecordingState.Notice) _recording.value = VoiceRecordingState.Idle
    }

    /**
     * A tap on the attachment that is already Ready toggles pause and resume; any other tap
     * releases the current player and loads the new attachment.
     */
    fun togglePlayback(attachmentId: String, hintedDurationMs: Long = 0L) {
        if (attachmentId.isBlank()) return
        val current = _playback.value
        if (current is VoicePlaybackState.Ready && current.attachmentId == attachmentId) {
            if (current.playing) pausePlayback() else resumePlayback()
            return
        }
        // The state is not reset here because Loading replaces it on the next line.
        releasePlayer(resetState = false)
        val loading = VoicePlaybackState.Loading(attachmentId)
        _playback.value = loading
        viewModelScope.launch {
            when (val opened = attachments.openAttachment(attachmentId)) {
                is RemoteResult.Success -> {
                    // Only the most recent request still waiting for its attachment prepares a player.
                    if (_playback.value === loading) preparePlayer(attachmentId, opened.value.uri, hintedDurationMs)
                }
                is RemoteResult.Failure -> {
                    _playback.value = VoicePlaybackState.Error(
                        attachmentId,
                        "Voice message unavailable",
                    )
                }
            }
        }
    }

    /**
     * Clears an Error for this attachment first so the state passes through Idle before
     * togglePlayback loads it again.
     */
    fun retryPlayback(attachmentId: String, hintedDurationMs: Long = 0L) {
        val current = _playback.value as? VoicePlaybackState.Error
        if (current?.attachmentId == attachmentId) _playback.value = VoicePlaybackState.Idle
        togglePlayback(attachmentId, hintedDurationMs)
    }

    fun seekTo(attachmentId: String, positionMs: Long) {
        val current = _playback.value as? VoicePlaybackState.Ready ?: return
        if (current.attachmentId != attachmentId) return
        // For example, -50 becomes 0 and 90,000 on a 60,000 ms message becomes 60,000; a negative
        // duration is treated as 0 so the range stays valid.
        val safePosition = positionMs.coerceIn(0L, current.durationMs.coerceAtLeast(0L))
        runCatching { player?.seekTo(safePosition.toInt()) }
        _playback.value = current.copy(positionMs = safePosition)
    }

    fun cyclePlaybackSpeed(attachmentId: String) {
        val current = _playback.value as? VoicePlaybackState.Ready ?: return
        if (current.attachmentId != attachmentId) return
        // Cycles 1 to 1.5 to 2 and back to 1; any unexpected value restarts at 1.
        preferredSpeed = when (current.speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        // apply writes asynchronously, so the new speed is in memory immediately even before it
        // reaches disk.
        context.getSharedPreferences("voice_messages", Context.MODE_PRIVATE)
            .edit().putFloat("playback_speed", preferredSpeed).apply()
        applyPlaybackSpeed(preferredSpeed)
        _playback.value = current.copy(speed = preferredSpeed)
    }

    fun stopPlayback() {
        releasePlayer(resetState = true)
    }

    /**
     * Switches recordings between the platform's voice processing (the echo cancelling, noise
     * suppression and gain control of VOICE_COMMUNICATION) and the raw microphone. The choice is
     * kept for later recordings; audio already recorded is not processed again.
     */
    fun toggleEnhancement() {
        voiceEnhanced = !voiceEnhanced
        context.getSharedPreferences("voice_messages", Context.MODE_PRIVATE)
            .edit().putBoolean("voice_enhanced", voiceEnhanced).apply()
        stopPreview()
        // Only a Ready draft's flag is updated; a running recording keeps the audio source it
        // started with.
        val ready = _recording.value as? VoiceRecordingState.Ready ?: return
        _recording.value = ready.copy(enhanced = voiceEnhanced)
    }

    /**
     * Plays the Ready draft from the start at the given speed, or stops it when it is already
     * playing. Attachment playback is stopped first, so only one player sounds at a time.
     */
    fun previewPlayback(speed: Float) {
        val ready = _recording.value as? VoiceRecordingState.Ready ?: return
        if (ready.isPreviewPlaying) {
            stopPreview()
            return
        }
        releasePlayer(resetState = true)
        val created = MediaPlayer()
        previewPlayer = created
        try {
            // The draft is a local file, so it is prepared synchronously before start.
            created.setDataSource(ready.file.absolutePath)
            created.setOnCompletionListener { stopPreview() }
            created.prepare()
            // Setting playback params can throw in some player states; the preview then plays at 1x.
            runCatching { created.playbackParams = created.playbackParams.setSpeed(speed) }
            created.start()
            _recording.value = ready.copy(isPreviewPlaying = true)
        } catch (_: Throwable) {
            stopPreview()
            // Falls back to the Ready state with a notice so the draft can still be sent or
            // deleted.
            _recording.value = ready.copy(isPreviewPlaying = false, notice = "Voice preview is unavailable.")
        }
    }

    /** Changes the speed of a running preview; without one it does nothing. */
    fun setPreviewSpeed(speed: Float) {
        // The attachment player's speed is left untouched.
        val activePreview = previewPlayer ?: return
        runCatching { activePreview.playbackParams = activePreview.playbackParams.setSpeed(speed) }
    }

    /**
     * cancelUnsent runs first but does nothing while Sending, so a queue already in progress
     * finishes under NonCancellable.
     */
    override fun onCleared() {
        callReleaseJob?.cancel()
        callReleaseJob = null
        cancelUnsent(null)
        stopPreview()
        releasePlayer(resetState = true)
        super.onCleared()
    }

    /**
     * MediaRecorder requires this call order: audio source, then output format, then encoder and
     * its parameters, then the output file, prepare and start. At 64 kbps the 15-minute cap of
     * 900,000 ms yields about 64,000 × 900 / 8 = 7,200,000 bytes, below the 25 MiB send limit.
     */
    private fun startRecorderCandidate(): Boolean {
        val dir = File(context.cacheDir, "voice-recordings")
        dir.mkdirs()
        if (!dir.isDirectory) {
            return false
        }
        val file = File(dir, "voice-${System.currentTimeMillis()}.m4a")
        val candidate = createMediaRecorder()
        return try {
            candidate.setAudioSource(
                if (voiceEnhanced) MediaRecorder.AudioSource.VOICE_COMMUNICATION else MediaRecorder.AudioSource.MIC,
            )
            candidate.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            candidate.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            candidate.setAudioChannels(1)
            candidate.setAudioSamplingRate(44_100)
            candidate.setAudioEncodingBitRate(64_000)
            candidate.setOutputFile(file.absolutePath)
            candidate.setMaxDuration(15 * 60 * 1000)
            // When the cap is reached, the recording becomes Ready through stopToReady and waits
            // for sendLocked instead of being sent.
            candidate.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopToReady()
            }
            candidate.prepare()
            candidate.start()
            // Fields are assigned only after start succeeds, so a failed candidate leaves no
            // half-set recorder or timers behind.
            recorder = candidate
            recordingFile = file
            recordingStartedAt = SystemClock.elapsedRealtime()
            pausedStartedAt = 0L
            totalPausedMs = 0L
            _recording.value = VoiceRecordingState.Recording(0L, false, false, 0f, emptyList())
            startMeter()
            true
        } catch (_: SecurityException) {
            releaseRecorderCandidate(candidate, file)
            _recording.value = VoiceRecordingState.Notice("Microphone permission is required to record a voice message.")
            false
        } catch (_: Throwable) {
            releaseRecorderCandidate(candidate, file)
            false
        }
    }

    /**
     * Deletes the partial output file and clears recordingFile only when it refers to this same
     * file.
     */
    private fun releaseRecorderCandidate(candidate: MediaRecorder, file: File) {
        runCatching { candidate.reset() }
        runCatching { candidate.release() }
        file.delete()
        if (recordingFile == file) recordingFile = null
    }

    /**
     * Sends only a Ready draft. A missing or empty file is dropped with a Notice; a file over 25
     * MiB (26,214,400 bytes) stays Ready with a notice so it can still be previewed or deleted.
     */
    internal fun sendReady(timer: DestructTimer, replyToId: String?) {
        stopPreview()
        val ready = _recording.value as? VoiceRecordingState.Ready ?: return
        if (!ready.file.isFile || ready.file.length() <= 0L) {
            ready.file.delete()
            recordingFile = null
            _recording.value = VoiceRecordingState.Notice("Voice recording is unavailable.")
            return
        }
        if (ready.file.length() > 25 * 1024 * 1024) {
            _recording.value = ready.copy(notice = "Voice message is too large to send.")
            return
        }
        // Sending makes cancelUnsent and startRecording return without touching the file.
        _recording.value = VoiceRecordingState.Sending(ready.durationMs)
        viewModelScope.launch {
            // Queueing must finish even if the screen goes away meanwhile.
            withContext(NonCancellable) {
                // The file is passed as a file URI under a new timestamped name with the audio/mp4
                // type; on success the local copy is deleted, and on failure the draft returns to
                // Ready so sendLocked can retry.
                val queued = attachments.queue(
                    channelId,
                    Uri.fromFile(ready.file).toString(),
                    "voice-${System.currentTimeMillis()}.m4a",
                    "audio/mp4",
                    ready.file.length(),
                    voiceMessageLabel(ready.durationMs),
                    timer,
                    replyToId,
                    false,
                )
                when (queued) {
                    is RemoteResult.Success -> {
                        ready.file.delete()
                        recordingFile = null
                        _recording.value = VoiceRecordingState.Idle
                    }
                    is RemoteResult.Failure -> {
                        _recording.value = ready.copy(notice = "Couldn't prepare voice message. Try again.")
                    }
                }
            }
        }
    }

    /**
     * The recorder field is nulled before stopping so the meter and pauseOrResume no longer reach
     * it. An open pause is folded into totalPausedMs first, so a draft stopped while paused
     * excludes that pause.
     */
    private fun stopToReady(): VoiceRecordingState.Ready? {
        val current = _recording.value as? VoiceRecordingState.Recording ?: return null
        meterJob?.cancel()
        meterJob = null
        val activeRecorder = recorder ?: return null
        recorder = null
        if (current.paused && pausedStartedAt > 0L) {
            totalPausedMs += SystemClock.elapsedRealtime() - pausedStartedAt
            pausedStartedAt = 0L
        }
        val elapsedMs = currentElapsedMs()
        // MediaRecorder.stop throws RuntimeException when no valid audio was captured; the finally
        // block frees the recorder either way.
        val stopped = try {
            activeRecorder.stop()
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            runCatching { activeRecorder.reset() }
            runCatching { activeRecorder.release() }
        }
        val file = recordingFile
        // Any failure resets all timers and deletes the partial file, so the next start begins
        // clean.
        if (!stopped || file == null || !file.isFile || file.length() <= 0L) {
            file?.delete()
            recordingFile = null
            recordingStartedAt = 0L
            pausedStartedAt = 0L
            totalPausedMs = 0L
            _recording.value = VoiceRecordingState.Notice("Microphone recording failed. Try again.")
            return null
        }
        // Caps the reported duration at 15 minutes, matching the recorder's own limit.
        val ready = VoiceRecordingState.Ready(file, elapsedMs.coerceAtMost(15 * 60 * 1000L), enhanced = voiceEnhanced)
        _recording.value = ready
        return ready
    }

    /**
     * Samples every 80 ms, about 12.5 times a second, and stops once the state leaves Recording.
     */
    private fun startMeter() {
        meterJob?.cancel()
        meterJob = viewModelScope.launch {
            while (isActive && _recording.value is VoiceRecordingState.Recording) {
                val current = _recording.value as? VoiceRecordingState.Recording ?: break
                val elapsed = currentElapsedMs()
                val rawAmplitude = if (current.paused) {
                    0
                } else {
                    runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
                }
                // maxAmplitude is a 16-bit peak, so 16,384 maps to about 0.5; while paused the
                // level is 0.
                val level = (rawAmplitude / 32767f).coerceIn(0f, 1f)
                // Keeping the last 24 samples gives roughly a 1.9-second waveform window.
                val nextLevels = (current.levels + level).takeLast(24)
                _recording.value = current.copy(durationMs = elapsed, level = level, levels = nextLevels)
                delay(80)
            }
        }
    }

    /**
     * Subtracts both finished pauses and a pause still in progress; returns 0 before recording
     * starts and never goes negative.
     */
    private fun currentElapsedMs(): Long {
        if (recordingStartedAt <= 0L) return 0L
        val now = SystemClock.elapsedRealtime()
        val currentPause = if (pausedStartedAt > 0L) now - pausedStartedAt else 0L
        return (now - recordingStartedAt - totalPausedMs - currentPause).coerceAtLeast(0L)
    }

    /**
     * From Android 12 the recorder is built with a context; the no-argument constructor is
     * deprecated there but needed on older versions.
     */
    @Suppress("DEPRECATION")
    private fun createMediaRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    /**
     * Deletes the tracked file and any Ready draft file, but only when the parent directory is
     * named voice-recordings.
     */
    private fun deleteDraftFile() {
        recordingFile?.let { file ->
            if (file.parentFile?.name == "voice-recordings") file.delete()
        }
        recordingFile = null
        (_recording.value as? VoiceRecordingState.Ready)?.file?.let { file ->
            if (file.parentFile?.name == "voice-recordings") file.delete()
        }
    }

    // Removes unsent recordings left in the cache for more than an hour.
    private fun pruneAbandonedPlaintext() {
        runCatching {
            val dir = File(context.cacheDir, "voice-recordings")
            // Compares the wall-clock lastModified time with a cutoff of 3,600,000 ms; listFiles
            // returns null when the directory does not exist yet.
            val cutoff = System.currentTimeMillis() - 60 * 60 * 1000L
            dir.listFiles()?.forEach { file ->
                if (file.isFile && file.lastModified() < cutoff) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Prepares asynchronously; the prepared listener publishes Ready and starts playback at the
     * preferred speed.
     */
    private fun preparePlayer(attachmentId: String, uri: String, hintedDurationMs: Long) {
        releasePlayer(resetState = false)
        val created = MediaPlayer()
        player = created
        try {
            created.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            created.setDataSource(context, Uri.parse(uri))
            created.setOnPreparedListener { mediaPlayer ->
                val duration = mediaPlayer.duration.toLong().takeIf { it > 0L } ?: hintedDurationMs.coerceAtLeast(0L)
                applyPlaybackSpeed(preferredSpeed)
                _playback.value = VoicePlaybackState.Ready(
                    attachmentId = attachmentId,
                    positionMs = 0L,
                    durationMs = duration,
                    playing = true,
                    speed = preferredSpeed,
                )
                mediaPlayer.start()
                startPlaybackTicker(attachmentId)
            }
            // Marks the message as finished at its full duration so the next resume restarts from
            // zero.
            created.setOnCompletionListener {
                playbackTicker?.cancel()
                playbackTicker = null
                val current = _playback.value as? VoicePlaybackState.Ready
                if (current?.attachmentId == attachmentId) {
                    _playback.value = current.copy(positionMs = current.durationMs, playing = false)
                }
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            created.setOnErrorListener { _, _, _ ->
                releasePlayer(resetState = false)
                _playback.value = VoicePlaybackState.Error(attachmentId, "Voice message unavailable")
                true
            }
            created.prepareAsync()
        } catch (_: Throwable) {
            releasePlayer(resetState = false)
            _playback.value = VoicePlaybackState.Error(attachmentId, "Voice message unavailable")
        }
    }

    /**
     * Reads the real position after pausing, falling back to the last published position if the
     * player cannot report it.
     */
    private fun pausePlayback() {
        val current = _playback.value as? VoicePlaybackState.Ready ?: return
        runCatching { player?.pause() }
        playbackTicker?.cancel()
        playbackTicker = null
        val pausedPosition = runCatching { player?.currentPosition?.toLong() ?: current.positionMs }.getOrDefault(current.positionMs)
        _playback.value = current.copy(positionMs = pausedPosition, playing = false)
    }

    private fun resumePlayback() {
        val current = _playback.value as? VoicePlaybackState.Ready ?: return
        val mediaPlayer = player ?: return
        // A finished message with a known duration is rewound to 0 before it starts again.
        if (current.positionMs >= current.durationMs && current.durationMs > 0L) {
            runCatching { mediaPlayer.seekTo(0) }
        }
        applyPlaybackSpeed(current.speed)
        runCatching { mediaPlayer.start() }
        _playback.value = current.copy(
            positionMs = if (current.positionMs >= current.durationMs) 0L else current.positionMs,
            playing = true,
        )
        startPlaybackTicker(current.attachmentId)
    }

    /**
     * Polls every 100 ms and stops once the state is no longer a playing Ready for this
     * attachment; a positive player duration also replaces the published duration.
     */
    private fun startPlaybackTicker(attachmentId: String) {
        playbackTicker?.cancel()
        playbackTicker = viewModelScope.launch {
            while (isActive) {
                val current = _playback.value as? VoicePlaybackState.Ready ?: break
                if (current.attachmentId != attachmentId || !current.playing) break
                val position = runCatching { player?.currentPosition?.toLong() ?: current.positionMs }.getOrDefault(current.positionMs)
                val duration = runCatching { player?.duration?.toLong() ?: current.durationMs }.getOrDefault(current.durationMs)
                _playback.value = current.copy(
                    positionMs = position.coerceAtLeast(0L),
                    durationMs = if (duration > 0L) duration else current.durationMs,
                )
                delay(100)
            }
        }
    }

    /**
     * Does nothing without an attachment player; setting playback params can throw in some player
     * states, so the failure is ignored.
     */
    private fun applyPlaybackSpeed(speed: Float) {
        val mediaPlayer = player ?: return
        runCatching { mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(speed) }
    }

    /** Frees the draft preview player and marks a Ready draft as no longer playing. */
    private fun stopPreview() {
        previewPlayer?.let { activePreview ->
            runCatching { activePreview.stop() }
            runCatching { activePreview.release() }
        }
        previewPlayer = null
        (_recording.value as? VoiceRecordingState.Ready)?.takeIf { it.isPreviewPlaying }?.let {
            _recording.value = it.copy(isPreviewPlaying = false)
        }
    }

    /**
     * resetState is false when the caller publishes its own playback state right after releasing.
     */
    private fun releasePlayer(resetState: Boolean) {
        playbackTicker?.cancel()
        playbackTicker = null
        player?.let { activePlayer ->
            runCatching { activePlayer.stop() }
            runCatching { activePlayer.reset() }
            runCatching { activePlayer.release() }
        }
        player = null
        if (resetState) _playback.value = VoicePlaybackState.Idle
    }

    /**
     * Every phase other than idle, ringing incoming, ended and failed counts as using the
     * microphone, so an unanswered incoming call does not block recording.
     */
    private fun callUsesMicrophone(state: CallSnapshot): Boolean =
        state.phase !in setOf(CallPhase.IDLE, CallPhase.INCOMING_RINGING, CallPhase.ENDED, CallPhase.FAILED)

    private companion object {
        // Delay after a call ends before recording is allowed again.
        const val CALL_MIC_RELEASE_GRACE_MS = 750L
    }
}
