/*
 * Shows a camera QR scanner behind a camera-permission flow, with the ScanQrViewModel's scan state
 * rendered below it. The permission state comes from CameraPermissionController when the screen is
 * created, again on every resume, and again after each permission request returns. Once the
 * permission is granted, CameraScanner binds a preview and an image analyzer to the lifecycle. It
 * passes the raw value of a decoded QR code to model.scanned and camera failures to model.invalid.
 * Frames are decoded only while the model state is Scanning, and screenshot protection is switched
 * on when the screen enters composition.
 */
package com.evterio.comm.feature.people

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.evterio.comm.core.security.ScreenshotProtectionController
import java.util.concurrent.Executors

@Composable
fun ScanQrScreen(
    nav: NavController,
    model: ScanQrViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    // The screen must be hosted where LocalContext is an Activity, because this cast throws for
    // any other context.
    val activity = context as Activity
    val permissions = remember { CameraPermissionController(activity) }
    // Saved across recreation so the flag passed to permissions.state still reflects that a
    // request was made earlier in this session.
    var requestedInSession by rememberSaveable { mutableStateOf(false) }
    // The permission state is computed once and then refreshed in the permission result
    // callback and whenever the screen resumes.
    var permissionState by remember { mutableStateOf(permissions.state(requestedInSession)) }
    val screenLifecycleOwner = LocalLifecycleOwner.current
    // Checking again on ON_RESUME picks up permission changes made outside the app, such as in the
    // settings screen opened below. The observer is removed on dispose and added again if the
    // lifecycle owner changes.
    DisposableEffect(screenLifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    permissionState = permissions.state(requestedInSession)
                }
            }
        screenLifecycleOwner.lifecycle.addObserver(observer)
        onDispose { screenLifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val scanState by model.state.collectAsState()

    // The granted flag in the result is ignored. The state is read again from the controller, and
    // completePermissionHandoff pairs with the beginPermissionHandoff call made before each
    // launch.
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            model.completePermissionHandoff()
            requestedInSession = true
            // A request has just completed, so true is passed directly rather than the saved flag.
            permissionState = permissions.state(true)
        }

    // Keyed on Unit, so protection is set once each time the screen enters composition. The
    // dispose block is empty, so nothing here turns protection off again.
    DisposableEffect(Unit) {
        ScreenshotProtectionController().setProtected(activity, true)
        onDispose { }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "SCAN ANONINCOG QR",
                style = MaterialTheme.typography.headlineSmall,
            )
            TextButton(onClick = { nav.popBackStack() }) { Text("← BACK") }
        }
        when (permissionState) {
            // The flag is set before the launch, so a recreation while the system dialog is open
            // still treats the permission as requested.
            CameraPermissionState.NotRequested ->
                PermissionExplanation(
                    onRequest = {
                        requestedInSession = true
                        model.beginPermissionHandoff()
                        launcher.launch(Manifest.permission.CAMERA)
                    },
                )

            CameraPermissionState.Denied -> {
                Text(
                    "Camera access was denied. It is used only to scan the public pairing QR.",
                    color = MaterialTheme.colorScheme.secondary,
                )
                Button(
                    onClick = {
                        model.beginPermissionHandoff()
                        launcher.launch(Manifest.permission.CAMERA)
                    },
                ) { Text("REQUEST AGAIN") }
            }

            CameraPermissionState.PermanentlyDenied -> {
                Text(
                    "Camera access is disabled in Android settings. Manual JSON import remains available.",
                    color = MaterialTheme.colorScheme.error,
                )
                // After returning from settings, the ON_RESUME observer reads the permission state
                // again.
                Button(
                    onClick = {
                        model.beginPermissionHandoff()
                        activity.startActivity(permissions.appSettingsIntent())
                    },
                ) { Text("OPEN SETTINGS") }
            }

            // The scanning flag is true only in the Scanning state, so frames are dropped during
            // confirmation, sending, and the other result states.
            CameraPermissionState.Granted ->
                CameraScanner(
                    scanning = scanState == ScanResultState.Scanning,
                    onScanned = model::scanned,
                    onInvalid = model::invalid,
                )
        }
        // The status area under the camera follows the model state. The alignment hint appears
        // only while scanning with the camera granted.
        when (val current = scanState) {
            ScanResultState.Scanning ->
                if (permissionState == CameraPermissionState.Granted) {
                    Text(
                        "Align the QR inside the frame",
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

            is ScanResultState.Confirming ->
                Card {
                    Column(
                        Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("SEND PAIRING REQUEST?")
                        Text(current.displayName, style = MaterialTheme.typography.titleLarge)
                        Text(current.callsign, color = MaterialTheme.colorScheme.primary)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both actions go to the model, which replaces the Confirming state
                            // and so also controls whether scanning resumes.
                            Button(onClick = model::confirm) { Text("SEND") }
                            TextButton(onClick = model::cancelConfirmation) { Text("CANCEL") }
                        }
                    }
                }

            is ScanResultState.Sending -> {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(
                    current.summary,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            is ScanResultState.Waiting -> {
                // BACK here only pops the screen and does not change the model state.
                LinearProgressIndicator(Modifier.fillMaxWidth())
                Text(current.message, color = MaterialTheme.colorScheme.secondary)
                TextButton(onClick = { nav.popBackStack() }) { Text("BACK") }
            }

            is ScanResultState.Connected -> {
                Text(current.message, color = MaterialTheme.colorScheme.primary)
                // popUpTo with inclusive removes the scanQr entry as well, so pressing back from
                // people does not return to this scanner.
                Button(
                    onClick = {
                        nav.navigate("people") { popUpTo("scanQr") { inclusive = true } }
                    },
                ) { Text("OPEN CONTACTS") }
            }

            is ScanResultState.Sent -> {
                Text(current.message, color = MaterialTheme.colorScheme.secondary)
                Button(onClick = { nav.popBackStack() }) { Text("DONE") }
            }

            is ScanResultState.Invalid -> {
                Text(current.message, color = MaterialTheme.colorScheme.error)
                // resume returns the model to a state that lets the analyzer forward frames again.
                Button(onClick = model::resume) { Text("SCAN AGAIN") }
            }
        }
    }
}

/**
 * Shown only in the NotRequested state. The caller's onRequest does the request bookkeeping and
 * launches the permission dialog.
 */
@Composable
private fun PermissionExplanation(onRequest: () -> Unit) {
    Card {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Camera access is needed to read another phone's public AnonIncog pairing QR.")
            Text(
                "Images are analyzed on-device and are not stored or uploaded.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Button(onClick = onRequest) { Text("ALLOW CAMERA") }
        }
    }
}

@OptIn(ExperimentalGetImage::class)
@Composable
private fun CameraScanner(
    scanning: Boolean,
    onScanned: (String) -> Unit,
    onInvalid: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A single-thread executor runs analyzer calls one at a time off the main thread. It is shut
    // down when the effect is disposed.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Restricted to QR codes, so other barcode formats are not reported.
    val scanner =
        remember {
            BarcodeScanning.getClient(
                BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build(),
            )
        }
    var torch by remember { mutableStateOf(false) }
    // Stays null until binding succeeds. Setting it triggers recomposition, which lets the torch
    // button appear.
    var camera by remember { mutableStateOf<Camera?>(null) }
    val previewView =
        remember {
            PreviewView(context).apply {
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        }
    // The analyzer lambda is created once per effect, so these updated references let it read the
    // current flag and callbacks without rebinding the camera.
    val currentScanning by rememberUpdatedState(scanning)
    val currentOnScanned by rememberUpdatedState(onScanned)
    val currentOnInvalid by rememberUpdatedState(onInvalid)
    DisposableEffect(lifecycleOwner) {
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor because CameraX requires bindToLifecycle to be
        // called on the main thread.
        future.addListener({
            runCatching {
                val provider = future.get()
                // Unbinding first clears use cases left by an earlier binding, so only this
                // preview and analysis are bound.
                provider.unbindAll()
                val preview =
                    Preview.Builder().build().also {
                        it.surfaceProvider = previewView.surfaceProvider
                    }
                // KEEP_ONLY_LATEST drops frames that arrive while a frame is still open, so at
                // most the newest frame waits for analysis.
                val analysis =
                    ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                analysis.setAnalyzer(executor) { proxy ->
                    // Frames are released right away while scanning is paused.
                    val image = proxy.image
                    // Every proxy must be closed, otherwise CameraX delivers no further frames.
                    // This covers a paused scan and a proxy without a media image.
                    if (!currentScanning || image == null) {
                        proxy.close()
                    } else {
                        // The proxy is closed in the complete listener, after success or failure,
                        // so the image stays valid while ML Kit processes it.
                        scanner.process(
                            InputImage.fromMediaImage(image, proxy.imageInfo.rotationDegrees),
                        )
                            .addOnSuccessListener { codes ->
                                if (currentScanning) {
                                    // Scanning is checked again because the model may have left
                                    // Scanning while this frame was being processed. An empty
                                    // result or a null rawValue does nothing. Every decoded frame
                                    // while scanning calls onScanned again, until the model state
                                    // changes.
                                    codes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue?.let(currentOnScanned)
                                }
                            }
                            .addOnFailureListener { currentOnInvalid("Camera analysis failed. You can resume or use manual JSON import.") }
                            .addOnCompleteListener { proxy.close() }
                    }
                }
                // The listener first resolves the provider inside runCatching and then binds the
                // back camera with both use cases to the lifecycle owner. As a result, the camera
                // starts and stops with that owner.
                camera =
                    provider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
            }.onFailure {
                // Any exception from getting the provider, building the use cases, or binding ends
                // up here as a single invalid message.
                currentOnInvalid("Camera could not start. Check permission or use manual JSON import.")
            }
        }, ContextCompat.getMainExecutor(context))
        // Runs in this order: the scanner is closed, the executor is shut down, and then all use
        // cases are unbound from the provider.
        onDispose {
            runCatching { scanner.close() }
            executor.shutdownNow()
            future.get().unbindAll()
        }
    }
    // The camera area has a fixed 480dp height, and the preview fills it with centre cropping.
    Box(Modifier.fillMaxWidth().height(480.dp), contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        // The 250dp frame is only a visual guide, since analysis uses the whole camera frame.
        Box(Modifier.size(250.dp).align(Alignment.Center).border(3.dp, MaterialTheme.colorScheme.primary))
        val activeCamera = camera
        // The torch button appears only after binding and only when the bound camera reports a
        // flash unit.
        if (activeCamera?.cameraInfo?.hasFlashUnit() == true) {
            // The local flag flips first, and the new value is then sent to enableTorch. The flag
            // starts false and is not read back from the camera.
            Button(
                onClick = { torch = !torch; camera?.cameraControl?.enableTorch(torch) },
                modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
            ) { Text(if (torch) "TORCH OFF" else "TORCH ON") }
        }
    }
}
