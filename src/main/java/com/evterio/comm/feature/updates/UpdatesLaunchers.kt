package com.evterio.comm.feature.updates

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import com.evterio.comm.feature.media.LensCaptureActivity
import com.evterio.comm.feature.media.SecureMediaViewerActivity

/**
 * The list rows' form of UpdatesScreen's openMedia: shows the media in SecureMediaViewerActivity
 * with a read grant on the Uri. The viewer launcher's result callback completes the external
 * activity begun here.
 */
internal fun openMedia(
    vm: UpdatesViewModel,
    mediaViewer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    uri: Uri,
    mimeType: String,
) {
    vm.beginExternalActivity()
    val intent = Intent(context, SecureMediaViewerActivity::class.java)
        .setDataAndType(uri, mimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    mediaViewer.launch(intent)
}

/**
 * The list rows' form of UpdatesScreen's requestCamera: opens the capture activity at once when
 * CAMERA is granted, otherwise asks for it and leaves the rest to the permission callback.
 */
internal fun requestCamera(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    vm: UpdatesViewModel,
    cameraCapture: ManagedActivityResultLauncher<Intent, ActivityResult>,
) {
    val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    if (permitted) {
        vm.beginExternalActivity()
        cameraCapture.launch(Intent(context, LensCaptureActivity::class.java))
    } else {
        cameraPermission.launch(Manifest.permission.CAMERA)
    }
}
