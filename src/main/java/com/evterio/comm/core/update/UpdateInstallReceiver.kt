/*
 * Handles status broadcasts from a PackageInstaller session during self-update. When the user must
 * confirm, it pulls out the system confirmation intent and starts it. On success it deletes the
 * cached APK whose path came in an extra and logs the expected version code. Any other status is
 * logged as a failure and the APK file is left where it is.
 */
package com.evterio.comm.core.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable
import android.util.Log
import java.io.File

class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no status extra defaults to STATUS_FAILURE and so takes the failure
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed lookup is used; older versions use the deprecated untyped
                // lookup with a safe cast, and both give null when the extra is missing.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent)
                }
                // A receiver context is not an activity, so NEW_TASK is needed to start one. A
                // null confirmation launches nothing, but the log line below still runs.
                confirmation?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }?.let(context::startActivity)
                Log.i("AnonIncogUpdate", "stage=self_update_confirmation_required")
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // takeIf skips missing paths and directories, runCatching swallows any exception
                // from the delete, and the delete result is ignored.
                intent.getStringExtra(EXTRA_APK_PATH)?.let { runCatching { File(it).takeIf(File::isFile)?.delete() } }
                Log.i(
                    "AnonIncogUpdate",
                    "stage=self_update_success expectedVersion=${intent.getLongExtra(EXTRA_EXPECTED_VERSION_CODE, -1)}",
                )
            }
            else -> Log.w(
                "AnonIncogUpdate",
                "stage=self_update_failed status=${intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)} expectedVersion=${intent.getLongExtra(EXTRA_EXPECTED_VERSION_CODE, -1)} cachedForRetry=true",
            )
        }
    }

    companion object {
        const val EXTRA_APK_PATH = "anonincog_update_apk_path"
        const val EXTRA_EXPECTED_VERSION_CODE = "anonincog_update_expected_version_code"
    }
}
