/*
 * Shows one media item from the launching intent's URI in a window that is blocked from
 * screenshots. The renderer is chosen by MIME prefix: a zoomable image, a VideoView for video and
 * audio, or a placeholder. Tapping an image shows or hides the top bar. Save and Share appear only
 * for images that are not view-once; Save copies the bytes to a document the user picks, and Share
 * sends ACTION_SEND through a chooser with a read grant. Closing returns RESULT_OK.
 */
package com.evterio.comm.feature.media

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SecureMediaViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before any content is set, so no frame of the media is drawn into a capturable
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val uri = intent.data
        // A missing type becomes an empty string, which matches no prefix below and leads to the
        // placeholder.
        val mimeType = intent.type.orEmpty()
        val isViewOnce = intent.getBooleanExtra(EXTRA_VIEW_ONCE, false)
        // Without a URI there is nothing to show; the activity finishes without setting a result,
        // so the caller gets the default RESULT_CANCELED.
        if (uri == null) {
            finish()
            return
        }

        setContent {
            InRangeTheme(appearance = AppAppearance.Dark) {
                SecureMediaViewer(
                    uri = uri,
                    mimeType = mimeType,
                    anonymous = isViewOnce,
                    onClose = {
                        setResult(RESULT_OK)
                        finish()
                    }
                )
            }
        }
    }

    companion object {
        const val EXTRA_ATTACHMENT_ID = "attachment_id"
        const val EXTRA_VIEW_ONCE = "view_once"
    }
}

@Composable
public fun SecureMediaViewer(
    uri: Uri,
    mimeType: String,
    anonymous: Boolean,
    onClose: () -> Unit,
) {
    // Keyed on the URI, so a new item starts with the controls shown.
    var controlsVisible by remember(uri) { mutableStateOf(true) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // CreateDocument needs a concrete type, so a blank MIME type falls back to image/jpeg for the
    // save dialog only.
    val saveMimeType = mimeType.ifBlank { "image/jpeg" }
    val saveLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument(saveMimeType),
        ) { destination ->
            if (destination == null || anonymous || !mimeType.startsWith("image/")) return@rememberLauncherForActivityResult
            scope.launch {
                val saved =
                    withContext(Dispatchers.IO) {
                        // A null stream on either side or any copy error counts as a failure, and
                        // the user sees the failure toast instead of a crash.
                        runCatching {
                            checkNotNull(context.contentResolver.openInputStream(uri)) {
                                "Photo unavailable"
                            }.use { input ->
                                checkNotNull(context.contentResolver.openOutputStream(destination)) {
                                    "Destination unavailable"
                                }.use { output -> input.copyTo(output) }
                            }
                        }.isSuccess
                    }
                Toast.makeText(
                    context,
                    if (saved) "Photo saved" else "Photo could not be saved",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // Image types are tested first. Video and audio share one player, and every other type,
        // including an empty one, gets the placeholder.
        when {
            mimeType.startsWith("image/") ->
                SecureImage(
                    uri = uri,
                    onTap = { controlsVisible = !controlsVisible },
                )
            mimeType.startsWith("video/") || mimeType.startsWith("audio/") ->
                SecureAvPlayer(uri)
            else -> UnsupportedSecureMedia(mimeType)
        }

        if (controlsVisible) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledTonalButton(onClick = onClose) { Text("Close") }
                if (anonymous) {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.large) {
                        Text(
                            text = "ANONINCOG · SAVE / SHARE BLOCKED",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                } else {
                    Text(
                        text = "ANONINCOG MEDIA",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Balances the Close button under SpaceBetween so the label stays between the
                // button and the right edge.
                Spacer(Modifier.width(72.dp))
            }
        }
        if (controlsVisible && !anonymous && mimeType.startsWith("image/")) {
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Suggests a file name by type: image/png gets .png, image/webp gets .webp, and
                // any other image type, such as image/gif, gets .jpg.
                FilledTonalButton(
                    onClick = {
                        saveLauncher.launch(
                            when (mimeType) {
                                "image/png" -> "Comms-photo.png"
                                "image/webp" -> "Comms-photo.webp"
                                else -> "Comms-photo.jpg"
                            },
                        )
                    },
                ) { Text("Save Photo") }
                FilledTonalButton(
                    onClick = {
                        val shared =
                            runCatching {
                                // The URI is put both in EXTRA_STREAM and in ClipData, and the
                                // read grant flag is set on the inner intent and on the chooser,
                                // so the receiving app can open the content URI.
                                val share =
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = mimeType
                                        putExtra(Intent.EXTRA_STREAM, uri)
                                        clipData = ClipData.newRawUri("Comms photo", uri)
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    }
                                context.startActivity(
                                    Intent.createChooser(share, "Share photo").addFlags(
                                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                                    ),
                                )
                            }
                        if (shared.isFailure) {
                            Toast.makeText(context, "Photo could not be shared", Toast.LENGTH_SHORT).show()
                        }
                    },
                ) { Text("Share") }
            }
        }
    }
}

@Composable
private fun SecureImage(
    uri: Uri,
    onTap: () -> Unit,
) {
    val context = LocalContext.current
    // Decodes the full image on the IO dispatcher. The value is null both while loading and after
    // a failed open or decode, and both cases show the progress indicator.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, uri) {
        value =
            withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        BitmapFactory.decodeStream(input)?.asImageBitmap()
                    }
                }.getOrNull()
            }
    }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(uri, onTap) {
                    detectTapGestures(onTap = { onTap() })
                }
                .pointerInput(uri) {
                    // Rotation is ignored. Zoom multiplies the scale, which is clamped to 1–6; for
                    // example, scale 4 pinched by 2 gives 6.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale = (scale * zoom).coerceIn(1f, 6f)
                        // Panning is only allowed while zoomed in
                        if (scale <= 1.01f) {
                            offsetX = 0f
                            offsetY = 0f
                        } else {
                            offsetX += pan.x
                            offsetY += pan.y
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        val decoded = bitmap
        if (decoded == null) {
            CircularProgressIndicator()
        } else {
            Image(
                bitmap = decoded,
                contentDescription = "Secure attachment",
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offsetX
                            translationY = offsetY
                        },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun SecureAvPlayer(uri: Uri) {
    // Plays both video and audio in a VideoView with a MediaController anchored to it. Playback
    // starts as soon as the media is prepared and does not loop.
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                val controller = MediaController(context)
                controller.setAnchorView(this)
                setMediaController(controller)
                setVideoURI(uri)
                setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = false
                    start()
                }
            }
        },
        modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(top = 64.dp, bottom = 24.dp),
        update = { view ->
            if (!view.isPlaying) view.setOnClickListener { view.start() }
        },
    )
}

@Composable
private fun UnsupportedSecureMedia(mimeType: String) {
    // Shows the raw MIME type so the user knows what could not be previewed; a blank type reads
    // "Unknown file type".
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("📄", style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(12.dp))
        Text("Secure preview unavailable", color = Color.White)
        Text(
            text = mimeType.ifBlank { "Unknown file type" },
            color = Color.LightGray,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
