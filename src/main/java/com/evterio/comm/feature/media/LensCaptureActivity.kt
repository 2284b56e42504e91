/*
 * Runs a full-screen camera flow with CameraX inside Compose, and the activity turns the screen's
 * callbacks into activity results. While no photo is held, the screen binds a preview and an
 * ImageCapture use case. A shot is written as a JPEG under cacheDir/shared and then shown for
 * retake, rotate or confirm. A gallery pick or the close button ends the flow instead. The
 * capturedFile state decides both whether the camera is bound and which controls appear, and the
 * activity is told of each new file so onDestroy can delete one that was never confirmed.
 */
package com.evterio.comm.feature.media

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.evterio.comm.core.design.InRangeTheme
import com.evterio.comm.domain.model.AppAppearance
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LensCaptureActivity : ComponentActivity() {
    /**
     * Holds the latest file reported by onCaptureStarted or onPhotoConfirmed; each new capture
     * replaces it, so only that one file is considered in onDestroy.
     */
    private var pendingFile: File? = null
    /**
     * Set only by onPhotoConfirmed; it decides whether onDestroy deletes pendingFile.
     */
    private var keepCapturedFile = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the preview and the captured photo out of screenshots and off
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            InRangeTheme(AppAppearance.Dark) {
                LensCaptureScreen(
                    onCaptureStarted = { pendingFile = it },
                    onPhotoConfirmed = { file ->
                        pendingFile = file
                        keepCapturedFile = true
                        val uri = FileProvider.getUriForFile(this, "${packageName}.files", file)
                        setResult(RESULT_OK, Intent()
                            .setDataAndType(uri, "image/jpeg")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        finish()
                    },
                    onImagePicked = { uri ->
                        val type = contentResolver.getType(uri).orEmpty().ifBlank { "image/*" }
                        setResult(RESULT_OK, Intent()
                            .setDataAndType(uri, type)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        finish()
                    },
                    onDismiss = {
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_TEXT_STORY, true))
                        finish()
                    },
                    onBackClick = {
                        setResult(RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }

    override fun onDestroy() {
        // A file reported by onCaptureStarted but never confirmed is deleted here, while one
        // returned through onPhotoConfirmed stays for the caller; delete failures are ignored.
        if (!keepCapturedFile) pendingFile?.runCatching { delete() }
        super.onDestroy()
    }

    companion object {
        /**
         * Set to true only on the CLOSE result, so callers can tell it apart from a photo result
         * even though both use RESULT_OK.
         */
        const val EXTRA_TEXT_STORY = "anonincog_lens_text_story"
    }
}

/**
 * Has two modes keyed on capturedFile: null shows the live camera with shutter, flash, lens
 * switch, gallery and close, and a file shows a review of that photo with retake, rotate and use.
 */
@Composable
private fun LensCaptureScreen(
    onCaptureStarted: (File) -> Unit,
    onPhotoConfirmed: (File) -> Unit,
    onImagePicked: (Uri) -> Unit,
    onDismiss: () -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    // A cancelled picker yields null, which is ignored, so the camera screen stays open.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onImagePicked(uri)
    }
    // Remembered so the same PreviewView survives recomposition and every rebind attaches its
    // surface to it; FILL_CENTER crops the feed to fill the screen.
    val previewView = remember { PreviewView(context).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    } }
    var imageCapture by remember { mutableStateOf<ImageCapture?>(null) }
    var provider by remember { mutableStateOf<ProcessCameraProvider?>(null) }
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    var flash by remember { mutableStateOf(false) }
    var capturedFile by remember { mutableStateOf<File?>(null) }
    // Incremented after each successful rotation, because the file path stays the same and the
    // bitmap cache below would otherwise keep the old decode.
    var capturedPhotoRevision by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var capturing by remember { mutableStateOf(false) }
    // True while a rotation runs on the IO dispatcher; it disables all three review buttons so the
    // file is not deleted or returned mid-write.
    var rotating by remember { mutableStateOf(false) }

    // Restarts whenever the lens or the captured file changes. With a photo held it only unbinds
    // to release the camera. Otherwise it gets the provider off the main thread, because get()
    // blocks, then rebinds. For example, tapping ⇄ turns BACK into FRONT, the running effect is
    // cancelled, and the new run unbinds the back camera and binds the front one.
    LaunchedEffect(lensFacing, capturedFile) {
        if (capturedFile != null) {
            provider?.unbindAll()
            return@LaunchedEffect
        }
        val cameraProvider = withContext(Dispatchers.IO) {
            ProcessCameraProvider.getInstance(context).get()
        }
        provider = cameraProvider
        // The flash mode is read from the current flash state when the use case is built, so a
        // rebind after a lens switch or retake keeps the user's choice.
        val capture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(previewView.display?.rotation ?: 0)
            .setFlashMode(if (flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF).build()
        val preview = Preview.Builder().build().apply { setSurfaceProvider(previewView.surfaceProvider) }
        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // Any exception from unbinding or binding leaves imageCapture null, which disables the
        // shutter, and shows the error banner.
        runCatching {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
            imageCapture = capture
        }.onFailure {
            imageCapture = null
            error = "Camera is unavailable on this device."
        }
    }
    // Unbinds when the screen leaves composition, so the camera does not stay bound to the
    // lifecycle owner afterwards.
    DisposableEffect(Unit) { onDispose { provider?.unbindAll() } }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val captured = capturedFile
        if (captured == null) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        } else {
            // Decoding is keyed on path and revision, so it repeats only after a new capture or a
            // rotation; a failed decode yields null, and only the black background shows.
            val imageBitmap = remember(captured.absolutePath, capturedPhotoRevision) {
                captured.decodeExifAwareBitmap()?.asImageBitmap()
            }
            if (imageBitmap != null) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "Captured photo preview",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().align(Alignment.TopCenter).statusBarsPadding().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilledTonalButton(onClick = onBackClick) { Text("BACK") }
            Text("ANONINCOG LENS", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (captured == null) {
                // Updates the bound use case at once; a use case built later picks up the new
                // value through the flash state.
                FilledTonalButton(onClick = { flash = !flash; imageCapture?.flashMode = if (flash) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF }) {
                    Text(if (flash) "FLASH ON" else "FLASH")
                }
            } else {
                // Stands in for the flash button so SpaceBetween keeps three children and the
                // title stays between BACK and the right edge.
                Spacer(Modifier.width(72.dp))
            }
        }
        error?.let {
            Surface(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(it, modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onErrorContainer)
            }
        }
        if (captured == null) {
            FilledTonalIconButton(
                onClick = { lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK },
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 126.dp).size(44.dp)
            ) { Text("⇄") }
            Row(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).navigationBarsPadding().padding(horizontal = 14.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilledTonalButton(onClick = { galleryLauncher.launch(arrayOf("image/*")) }, modifier = Modifier.widthIn(min = 86.dp)) { Text("GALLERY") }
                // The shutter ignores taps with no bound use case or with a capture in flight. It
                // refreshes targetRotation from the display at press time so the saved orientation
                // matches how the phone is held now.
                Button(
                    onClick = {
                        val capture = imageCapture ?: return@Button
                        if (capturing) return@Button
                        capture.targetRotation = previewView.display?.rotation ?: 0
                        capturing = true
                        error = null
                        val outputDirectory = File(context.cacheDir, "shared").apply { mkdirs() }
                        val file = File(outputDirectory, "anonincog-lens-${System.currentTimeMillis()}.jpg")
                        onCaptureStarted(file)
                        capture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Callbacks run on the main executor, so these Compose state
                                // writes happen on the main thread; setting capturedFile switches
                                // to review and makes the effect unbind the camera.
                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) { capturing = false; capturedFile = file }
                                override fun onError(exception: ImageCaptureException) {
                                    capturing = false
                                    // A failed save may leave a partial file, so it is deleted
                                    // here, and the screen stays in camera mode for another try.
                                    file.delete()
                                    error = "Could not take the photo. Try again."
                                }
                            }
                        )
                    },
                    modifier = Modifier.size(82.dp),
                    enabled = imageCapture != null && !capturing,
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    if (capturing) CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    else Text("●", style = MaterialTheme.typography.displaySmall)
                }
                FilledTonalButton(onClick = onDismiss, modifier = Modifier.widthIn(min = 86.dp)) { Text("CLOSE") }
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Deletes the shown photo and returns to camera mode. Clearing imageCapture keeps
                // the shutter disabled until the effect, restarted by capturedFile becoming null,
                // has bound a fresh use case.
                OutlinedButton(
                    onClick = {
                        captured.delete()
                        capturedFile = null
                        capturedPhotoRevision = 0
                        imageCapture = null
                    },
                    enabled = !rotating,
                    modifier = Modifier.weight(1f)
                ) { Text("RETAKE") }
                // Rewrites the file off the main thread; on success the revision bump forces a
                // fresh decode of the rotated file.
                OutlinedButton(
                    onClick = {
                        if (rotating) return@OutlinedButton
                        rotating = true
                        error = null
                        coroutineScope.launch {
                            val success = withContext(Dispatchers.IO) {
                                captured.rotateCapturedPhotoClockwise()
                            }
                            rotating = false
                            if (success) capturedPhotoRevision++
                            else error = "Could not rotate the photo. Try again."
                        }
                    },
                    enabled = !rotating,
                    modifier = Modifier.weight(1f)
                ) {
                    if (rotating) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("ROTATE")
                }
                // Passes the reviewed file, including any rotations, to the activity, which keeps
                // it and returns it to the caller.
                Button(
                    onClick = { onPhotoConfirmed(captured) },
                    enabled = !rotating,
                    modifier = Modifier.weight(1f)
                ) { Text("USE PHOTO") }
            }
        }
    }
}

/**
 * Returns the file's image turned upright according to its EXIF orientation, or null if decoding
 * fails or anything throws. Only the three rotation values are applied, and flips or unknown
 * values count as 0. For example, a 4000×3000 image tagged ROTATE_90 comes back as 3000×4000.
 */
private fun File.decodeExifAwareBitmap(): Bitmap? = runCatching {
    val original = BitmapFactory.decodeFile(absolutePath) ?: return@runCatching null
    val degrees = when (
        ExifInterface(this).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    ) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    if (degrees == 0f) return@runCatching original
    val matrix = Matrix().apply { postRotate(degrees) }
    // The source is recycled only when createBitmap returned a new instance, so the bitmap being
    // returned is never recycled.
    Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true).also { rotated ->
        if (rotated !== original) original.recycle()
    }
}.getOrNull()

/**
 * Turns the photo 90° clockwise on top of its EXIF orientation, writes it back as JPEG at quality
 * 95, and returns whether every step succeeded. For example, a 4000×3000 file tagged ROTATE_90
 * decodes upright as 3000×4000, is rotated to 4000×3000, and is saved tagged NORMAL.
 */
private fun File.rotateCapturedPhotoClockwise(): Boolean = runCatching {
    val original = decodeExifAwareBitmap() ?: return@runCatching false
    val matrix = Matrix().apply { postRotate(90f) }
    val rotated = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
    // A false return from compress is turned into an exception by check, so the whole call reports
    // false.
    FileOutputStream(this).use { output ->
        check(rotated.compress(Bitmap.CompressFormat.JPEG, 95, output))
    }
    // The orientation is set to NORMAL after the new pixels are written, so a later
    // decodeExifAwareBitmap applies no extra turn on top of the one already applied to the pixels.
    ExifInterface(this).apply {
        setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
        saveAttributes()
    }
    if (rotated !== original) original.recycle()
    rotated.recycle()
    true
}.getOrDefault(false)
