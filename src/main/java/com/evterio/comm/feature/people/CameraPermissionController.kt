/*
 * Maps the activity's camera permission to a CameraPermissionState and builds an intent that opens
 * this app's page in system settings, where a permanently denied permission can still be granted.
 */
package com.evterio.comm.feature.people

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class CameraPermissionController(
    private val activity: Activity,
) {
    fun state(hasRequested: Boolean): CameraPermissionState {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return CameraPermissionState.Granted
        }
        // The rationale check is also false before any request, so the caller-tracked flag is what
        // keeps a fresh install from reading as PermanentlyDenied.
        if (!hasRequested) return CameraPermissionState.NotRequested
        // Once requested, no rationale means the system will no longer show the prompt.
        return if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            CameraPermissionState.Denied
        } else {
            CameraPermissionState.PermanentlyDenied
        }
    }

    fun appSettingsIntent(): Intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.packageName, null),
    )
}
