/*
 * Describes in one place how a downloaded APK is handed to the OS installer: a view intent on a
 * content URI with the APK MIME type, a read grant, launch in a new task, and no bypass of package
 * verification. canonical returns those defaults, and the two query functions always return false.
 */
package com.evterio.comm.core.update

import android.content.ContentResolver
import android.content.Intent

/** Centralises the OS-facing self-update handoff contract. */
object UpdateInstallHandoffPolicy {
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    data class Spec(
        val action: String = Intent.ACTION_VIEW,
        val scheme: String = ContentResolver.SCHEME_CONTENT,
        val mimeType: String = APK_MIME_TYPE,
        val grantsReadUri: Boolean = true,
        val launchesNewTask: Boolean = true,
        val bypassesPackageVerification: Boolean = false
    )

    fun canonical(): Spec = Spec()

    fun manualDiscoveryRequiresPush(): Boolean = false
    fun testerIdentityUsesFirebaseInstallationId(): Boolean = false
}
