/*
 * Checks a remote release call for a build newer than this one and, on request, downloads,
 * verifies and installs it as a self-update. check() confirms sign-in, calls the RPC with the
 * local device id, decodes a single release row and compares its version code with this build's.
 * downloadAndInstall() repeats the sign-in and version checks, then reuses or downloads the APK
 * into cacheDir/shared, allowing one retry after a session refresh. It then checks size, SHA-256,
 * package name, version metadata and signer certificate before handing off. Installation runs
 * through a PackageInstaller session that reports back by broadcast, or through a system installer
 * intent with a FileProvider URI, and any rejected file is deleted before a failure is returned.
 */
package com.evterio.comm.core.update

import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.core.security.ExternalActivityGuard
import com.evterio.comm.core.security.LocalIdentityManager
import com.evterio.comm.data.remote.SupabaseAuthManager
import com.evterio.comm.data.remote.SupabaseDecoded
import com.evterio.comm.data.remote.SupabaseResponseDecoder
import com.evterio.comm.data.remote.SupabaseResponseLogger
import com.evterio.comm.domain.repository.RemoteResult
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.downloadAuthenticatedTo
import io.github.jan.supabase.storage.storage
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no mutable fields of its own; the only state shared between calls is the APK file cached
 * on disk.
 */
@Singleton
class AppUpdateManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
    private val client: SupabaseClient,
    private val auth: SupabaseAuthManager,
    private val localIdentity: LocalIdentityManager,
    private val externalActivityGuard: ExternalActivityGuard,
    private val diagnostics: SafeDiagnostics
) {
    /**
     * Zero returned rows count as "up to date" and give Current; a malformed row or any thrown
     * exception gives the retryable UPDATE_CHECK_FAILED instead.
     */
    suspend fun check(): RemoteResult<UpdateAction> {
        // ensureAuthenticated() runs first, so the existing remote user id is consulted only when
        // it returns false; either one counts as signed in.
        val ready = auth.ensureAuthenticated() || auth.remoteUserId() != null
        if (!ready) return RemoteResult.Failure("AUTH_REQUIRED", "Sign in to check for updates", true)
        return runCatching {
            val deviceId = localIdentity.getOrCreate().deviceId
            val rows = client.postgrest.rpc(
                "get_latest_anonincog_comms_release_v2",
                buildJsonObject { put("p_device_id", deviceId) }
            )
            val data = rows.data
            // The model name is used only as a label in the logged decode metadata.
            val model = AppRelease::class.simpleName.orEmpty()
            // The response is normalized and reduced to a single element; a null or JsonNull
            // element takes the else branch, which inspects the raw data for a row count.
            val element = SupabaseResponseDecoder.single(
                SupabaseResponseDecoder.normalized(data, "update.latest_release")
            )
            val decoded = if (element != null && element !is JsonNull) {
                try {
                    val value = SupabaseResponseDecoder.json.decodeFromJsonElement(AppRelease.serializer(), element)
                    val meta = SupabaseResponseDecoder.inspect(data, "update.latest_release", model)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Value(value, meta)
                } catch (error: Throwable) {
                    val meta = SupabaseResponseDecoder.inspect(data, "update.latest_release", model, error)
                    SupabaseResponseLogger.log(meta)
                    SupabaseDecoded.Failure(meta, false)
                }
            } else {
                val meta = SupabaseResponseDecoder.inspect(data, "update.latest_release", model)
                SupabaseResponseLogger.log(meta)
                // A row count of 0 marks "no release published"; any other count with no usable
                // element is a bad response.
                SupabaseDecoded.Failure(meta, meta.rowCount == 0)
            }
            when (decoded) {
                // 195 is the version code of this build.
                is SupabaseDecoded.Value -> if (decoded.value.versionCode > 195L) {
                    // For example, a release with versionCode 196 gives Available, while 195 or
                    // lower gives Current.
                    RemoteResult.Success(UpdateAction.Available(decoded.value))
                } else {
                    RemoteResult.Success(UpdateAction.Current)
                }

                is SupabaseDecoded.Failure -> if (decoded.empty) {
                    RemoteResult.Success(UpdateAction.Current)
                } else {
                    RemoteResult.Failure("UPDATE_CHECK_FAILED", "Could not check for updates", true)
                }
            }
        }.getOrElse {
            // Catches exceptions from the identity lookup, the RPC and the decoder alike.
            RemoteResult.Failure("UPDATE_CHECK_FAILED", "Could not check for updates", true)
        }
    }

    /**
     * Returns InstallerOpened once an installer has been launched, InstallerPermissionRequired
     * when the user must first allow installs, or a failure whose flag is true for sign-in,
     * network, size and installer-launch problems and false for version, hash, package, signer and
     * downgrade problems.
     */
    suspend fun downloadAndInstall(release: AppRelease): RemoteResult<UpdateAction> {
        val ready = auth.ensureAuthenticated() || auth.remoteUserId() != null
        if (!ready) return RemoteResult.Failure("AUTH_REQUIRED", "Sign in to update", true)
        // 195 is the version code of this build.
        if (release.versionCode <= 195L) {
            // Rejecting here avoids downloading a file that the later archive check would refuse
            // anyway.
            return RemoteResult.Failure(
                "UPDATE_DOWNGRADE_BLOCKED",
                "This update is not newer than the installed Comms version",
                false
            )
        }

        // The cache name comes only from versionName, so releases sharing a versionName share one
        // file path. openSystemInstaller later builds a FileProvider URI for this file, and that
        // URI needs the directory to be covered by the provider.
        val directory = File(context.cacheDir, "shared").apply { mkdirs() }
        val apk = File(directory, "AnonIncog-Comms-${release.versionName}.apk")
        // Keeps only the current target in the cache: every other file with the same prefix and
        // suffix is removed, and failures to delete are ignored.
        val staleApks = directory.listFiles().orEmpty()
            .filter { file ->
                file.isFile &&
                    file != apk &&
                    file.name.startsWith("AnonIncog-Comms-") &&
                    file.name.endsWith(".apk")
            }
        staleApks.forEach { runCatching { it.delete() } }
        if (staleApks.isNotEmpty()) {
            diagnostics.record("UPDATE_CACHE_CLEANUP", "removed=${staleApks.size}")
        }
        // A cached file is reused only if both its length and its hash match. The cheap length
        // test runs first, a hashing error counts as not cached, and the expected hash is trimmed
        // and compared without regard to case.
        val cached = apk.isFile &&
            apk.length() == release.sizeBytes &&
            runCatching { apk.sha256().equals(release.sha256.trim(), true) }.getOrDefault(false)
        if (cached) {
            diagnostics.record("UPDATE_DOWNLOAD_CACHE", "reused=true version=${release.versionCode}")
        } else {
            // At most two attempts are made. Before the second, the session is refreshed by force,
            // and if that refresh fails the loop stops with that error.
            var downloadError: Throwable? = null
            apk.delete()
            for (index in 0 until 2) {
                if (index > 0) {
                    val refreshed = auth.ensureAuthenticated(forceRefresh = true)
                    if (!refreshed) {
                        val refreshError = IllegalStateException("Authenticated update session refresh failed")
                        downloadError = refreshError
                        diagnostics.recordException(
                            "UPDATE_DOWNLOAD_SESSION_REFRESH",
                            refreshError
                        )
                        break
                    }
                }
                // Deleting before each attempt means a partial file from an earlier try can never
                // be mixed into the new download.
                apk.delete()
                val error = runCatching {
                    client.storage.from("anonincog-comms-updates")
                        .downloadAuthenticatedTo(release.storagePath, apk)
                    if (index > 0) diagnostics.record("UPDATE_DOWNLOAD_RETRY", "recovered=true")
                }.exceptionOrNull()
                if (error == null) {
                    // Clearing the error matters when attempt one failed and attempt two
                    // succeeded; otherwise the stale error would still report a download failure.
                    downloadError = null
                    break
                }
                apk.delete()
                Log.w(TAG, "stage=download_failed attempt=${index + 1}", error)
                downloadError = error
                val stage = if (index == 0) {
                    "UPDATE_DOWNLOAD_FIRST_ATTEMPT"
                } else {
                    "UPDATE_DOWNLOAD_RETRY"
                }
                diagnostics.recordException(stage, error)
            }
            val failure = downloadError
            if (failure != null) {
                return RemoteResult.Failure(
                    "UPDATE_DOWNLOAD_FAILED",
                    "Could not download the update. Check your connection and try again.",
                    true
                )
            }
        }
        // These checks also cover the reused cached file. A size mismatch is retryable because a
        // fresh download may fix it, while a hash mismatch is not.
        if (!apk.isFile || apk.length() != release.sizeBytes) {
            apk.delete()
            return RemoteResult.Failure("UPDATE_SIZE_MISMATCH", "Update download could not be verified", true)
        }
        if (!apk.sha256().equals(release.sha256.trim(), true)) {
            apk.delete()
            return RemoteResult.Failure("UPDATE_HASH_MISMATCH", "Update download could not be verified", false)
        }

        // A null result means Android could not parse the file as a package.
        val archive = archiveInfo(apk)
        if (archive == null) {
            apk.delete()
            return RemoteResult.Failure(
                "UPDATE_APK_INVALID",
                "The downloaded update is not a valid Android package",
                false
            )
        }
        if (archive.packageName != context.packageName) {
            apk.delete()
            return RemoteResult.Failure(
                "UPDATE_PACKAGE_MISMATCH",
                "This update is not an AnonIncog Comms package",
                false
            )
        }
        // From API 28, longVersionCode is read; earlier releases expose only the int versionCode.
        val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION") archive.versionCode.toLong()
        }
        // Both the code and the name must equal the release metadata, so the row cannot describe
        // one build while storage serves another.
        if (archiveVersionCode != release.versionCode || archive.versionName != release.versionName) {
            apk.delete()
            return RemoteResult.Failure(
                "UPDATE_VERSION_MISMATCH",
                "Update version metadata could not be verified",
                false
            )
        }
        // This checks the package file's own code. It repeats the earlier metadata check, but
        // against what the archive actually contains.
        if (archiveVersionCode <= 195L) {
            apk.delete()
            return RemoteResult.Failure(
                "UPDATE_DOWNGRADE_BLOCKED",
                "Android update downgrade was blocked",
                false
            )
        }
        // Both digests must exist and match without regard to case. The release's own signerSha256
        // is compared only when it is non-blank; a blank value skips that check but never the
        // installed-versus-archive comparison.
        val installedSigner = signerSha256ForInstalledApp()
        val archiveSigner = signerSha256(archive)
        if (installedSigner.isNullOrBlank() ||
            archiveSigner.isNullOrBlank() ||
            !installedSigner.equals(archiveSigner, ignoreCase = true) ||
            (release.signerSha256.isNotBlank() && !release.signerSha256.equals(archiveSigner, true))
        ) {
            apk.delete()
            return RemoteResult.Failure("UPDATE_SIGNER_MISMATCH", "This update could not be verified", false)
        }
        // Without install permission, the settings screen for this package is opened and the
        // verified APK stays cached, so a later call can reuse it through the cached path.
        if (!context.packageManager.canRequestPackageInstalls()) {
            diagnostics.record("UPDATE_DOWNLOAD_READY", "permission_required=true version=${release.versionCode}")
            externalActivityGuard.begin()
            context.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return RemoteResult.Success(UpdateAction.InstallerPermissionRequired(release))
        }

        // Any exception from the handoff becomes a retryable UPDATE_INSTALLER_OPEN_FAILED,
        // including the one thrown when no installer resolves.
        return runCatching {
            if (Build.VERSION.SDK_INT >= 35) {
                diagnostics.record(
                    "UPDATE_INSTALL_HANDOFF",
                    "foreground_system_installer=true version=${release.versionCode} " +
                        "sdk=${Build.VERSION.SDK_INT}"
                )
                // On SDK 35+ the update is handed to the system installer in the foreground.
                openSystemInstaller(apk)
            } else {
                val committed = commitSelfUpdate(
                    apk = apk,
                    expectedVersionCode = release.versionCode
                )
                // The staged package stays cached until the install result arrives; fall back to the
                // system installer if the session could not be committed.
                if (!committed) {
                    openSystemInstaller(apk)
                }
            }
            RemoteResult.Success(UpdateAction.InstallerOpened)
        }.getOrElse { error ->
                Log.w(TAG, "stage=installer_open_failed", error)
                diagnostics.recordException("UPDATE_INSTALLER_OPEN", error)
                RemoteResult.Failure(
                    "UPDATE_INSTALLER_OPEN_FAILED",
                    "Android could not open the installer. Check Install unknown apps for " +
                        "AnonIncog Comms and try again.",
                    true
                )
            }
    }

    /**
     * Copies the APK into a full-install session as base.apk, commits it, and returns true once
     * commit() has been called; the actual outcome arrives later as a broadcast to
     * UpdateInstallReceiver. The broadcast carries the APK path and the expected version code. Any
     * exception is logged and returns false, so the caller can fall back to the system installer.
     */
    private fun commitSelfUpdate(apk: File, expectedVersionCode: Long): Boolean = runCatching {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Same-signer updates may proceed without an extra user confirmation.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)
        session.use { active ->
            apk.inputStream().use { source ->
                active.openWrite("base.apk", 0, apk.length()).use { output ->
                    source.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed.
                    active.fsync(output)
                }
            }
            val result = Intent(context, UpdateInstallReceiver::class.java)
                .setAction("${context.packageName}.SELF_UPDATE_RESULT")
                .putExtra("anonincog_update_apk_path", apk.absolutePath)
                .putExtra("anonincog_update_expected_version_code", expectedVersionCode)
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent even under FLAG_UPDATE_CURRENT. From API 31, mutability must be
            // declared, and the mutable flag lets the installer add its status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pendingIntent = PendingIntent.getBroadcast(context, sessionId, result, flags)
            active.commit(pendingIntent.intentSender)
        }
        diagnostics.record(
            "UPDATE_INSTALL_SESSION",
            "committed=true sdk=${Build.VERSION.SDK_INT} " +
                "version=$expectedVersionCode cachedUntilResult=true"
        )
        true
    }.getOrElse { error ->
        Log.w(TAG, "stage=package_installer_session_failed", error)
        diagnostics.recordException("UPDATE_PACKAGE_INSTALLER_SESSION", error)
        false
    }

    /**
     * Streams the file in buffer-sized chunks and returns 64 lowercase hex characters; for
     * example, the byte 0x0a becomes "0a". A read of -1 ends the loop, and zero-length reads are
     * skipped.
     */
    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Builds the intent from the handoff policy's action and MIME type. The content URI is set
     * both as the data and as clipData, so the read grant covers it. If nothing resolves, it
     * throws, and downloadAndInstall turns that into a failure.
     */
    private fun openSystemInstaller(apk: File) {
        val policy = UpdateInstallHandoffPolicy.canonical()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        val intent = Intent(policy.action).apply {
            setDataAndType(uri, policy.mimeType)
            clipData = ClipData.newRawUri("AnonIncog Comms update", uri)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            )
        }
        val resolved = context.packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        if (resolved == null) {
            throw IllegalStateException("No Android package installer available")
        }
        // "unknown" stands in when the resolved activity has no package name.
        val installerPackage = resolved.activityInfo?.packageName?.takeIf(String::isNotBlank) ?: "unknown"
        // The package that installed this app can only be queried from API 30, and a lookup error
        // also yields "unknown".
        val installerSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                context.packageManager
                    .getInstallSourceInfo(context.packageName)
                    .installingPackageName
            }.getOrNull().orEmpty().ifBlank { "unknown" }
        } else {
            "unknown"
        }
        diagnostics.record(
            "UPDATE_INSTALL_HANDOFF",
            "installer=$installerPackage source=$installerSource manufacturer=${Build.MANUFACTURER} " +
                "sdk=${Build.VERSION.SDK_INT} action=${policy.action} scheme=${uri.scheme} " +
                "verificationBypass=${policy.bypassesPackageVerification}"
        )
        // begin() is called before each launch of an outside activity, here and in the permission
        // path.
        externalActivityGuard.begin()
        context.startActivity(intent)
    }

    /**
     * Uses the same signing flags as archiveInfo, so the two digests compared in
     * downloadAndInstall come from comparable certificate data.
     */
    private fun signerSha256ForInstalledApp(): String? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return signerSha256(context.packageManager.getPackageInfo(context.packageName, flags))
    }

    private fun archiveInfo(apk: File): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return context.packageManager.getPackageArchiveInfo(apk.absolutePath, flags)
    }

    /**
     * Hashes only the first certificate in the chosen list. It uses apkContentsSigners when there
     * are several signers and signingCertificateHistory otherwise. It returns null when signing
     * info, signatures or certificates are missing.
     */
    private fun signerSha256(info: PackageInfo): String? {
        val certificate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signing = info.signingInfo ?: return null
            val signers = if (signing.hasMultipleSigners()) {
                signing.apkContentsSigners
            } else {
                signing.signingCertificateHistory
            }
            signers.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION") info.signatures?.firstOrNull()?.toByteArray()
        } ?: return null
        return MessageDigest.getInstance("SHA-256")
            .digest(certificate)
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val TAG = "AnonIncogUpdate"
    }
}
