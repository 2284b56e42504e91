/*
 * Gates unlock behind a strong biometric by tying the prompt to an AES-GCM Keystore key. The key
 * needs user authentication for every use and is invalidated when a new biometric is enrolled. Two
 * SharedPreferences flags record whether the feature is enabled and whether it has been offered.
 * enroll creates the key, runs the prompt, and sets enabled only on success; authenticate needs
 * that flag and an existing key. Both hand off to authenticateWithCipher, which reports through
 * onSuccess, onFailure or onUsePin, and disabling deletes the key so a later enroll starts with a
 * new one.
 */
package com.evterio.comm.core.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object BiometricAccess {
    private const val PREFS = "anonincog_biometric"
    private const val ENABLED = "enabled"
    /**
     * Once set, shouldOffer stays false even if the user declined the offer.
     */
    private const val OFFERED = "offered_070"
    private const val KEY_ALIAS = "anonincog_comms_biometric_gate_v1"

    /**
     * Only BIOMETRIC_STRONG counts, because weaker classes cannot unlock a Keystore key through a
     * CryptoObject.
     */
    fun canUse(context: Context): Boolean =
        BiometricManager.from(context)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)

    fun shouldOffer(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // True only when a strong biometric is available, the feature is off, and no offer has
        // been recorded.
        return canUse(context) && !prefs.getBoolean(ENABLED, false) && !prefs.getBoolean(OFFERED, false)
    }

    fun markOffered(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(OFFERED, true).apply()
    }

    /**
     * Enabling and disabling both mark the feature as offered, so the offer is not shown again
     * after either choice.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(ENABLED, enabled).putBoolean(OFFERED, true).apply()
        if (!enabled) deleteKey()
    }

    fun enroll(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit = {},
        onUsePin: () -> Unit = {},
    ) {
        if (!canUse(activity)) {
            onFailure("No strong biometric is enrolled on this device.")
            return
        }
        // create=true generates the gated key if it is absent. An invalidated key is deleted and
        // generated again once. Any other keystore or cipher error ends enroll through onFailure,
        // with no prompt shown.
        val cipher = runCatching { createCipher(create = true) }
            .recoverCatching { error ->
                if (error !is KeyPermanentlyInvalidatedException) throw error
                deleteKey()
                createCipher(create = true)
            }
            .getOrElse {
                onFailure("Biometric setup could not be prepared.")
                // This non-local return leaves enroll, so no prompt is shown when the key cannot
                // be prepared.
                return
            }
        authenticateWithCipher(
            activity = activity,
            cipher = cipher,
            title = "Enable AnonIncog biometric",
            subtitle = "Confirm your fingerprint or other strong biometric",
            onSuccess = {
                setEnabled(activity, true)
                onSuccess()
            },
            onFailure = onFailure,
            onUsePin = onUsePin,
        )
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Unlock AnonIncog Comms",
        subtitle: String = "Use your fingerprint or other strong biometric",
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit = {},
        onUsePin: () -> Unit = {},
    ) {
        // Checks the preference first, so a user who never enrolled gets this message without any
        // keystore access.
        if (!isEnabled(activity) || !canUse(activity)) {
            onFailure("Biometric unlock is not enabled.")
            return
        }
        // With create=false a missing key makes require throw IllegalArgumentException, which ends
        // up in the generic PIN message. An invalidated key instead turns the feature off so the
        // user must enroll again.
        val cipher = runCatching { createCipher(create = false) }
            .getOrElse { error ->
                if (error is KeyPermanentlyInvalidatedException) setEnabled(activity, false)
                onFailure(
                    if (error is KeyPermanentlyInvalidatedException) {
                        "Biometric enrollment changed. Enable AnonIncog biometric again in Settings."
                    } else {
                        "Biometric unlock is unavailable. Use your Comms PIN."
                    },
                )
                return
            }
        authenticateWithCipher(activity, cipher, title, subtitle, onSuccess, onFailure, onUsePin)
    }

    private fun authenticateWithCipher(
        activity: FragmentActivity,
        cipher: Cipher,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit,
        onUsePin: () -> Unit,
    ) {
        // Callbacks run on the main thread, so the on* lambdas may touch UI.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // The cipher only works after the prompt unlocks the key, so encrypting a
                    // fixed string confirms the authentication. A null cryptoObject or any
                    // exception counts as failure.
                    val sealed = runCatching {
                        result.cryptoObject?.cipher?.doFinal("anonincog-comms".toByteArray(Charsets.UTF_8))
                    }.getOrNull()
                    if (sealed != null && sealed.isNotEmpty()) {
                        onSuccess()
                    } else {
                        onFailure("Biometric verification could not be completed. Use your Comms PIN.")
                    }
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Cancellation and the negative button route to the PIN path instead of
                    // reporting an error.
                    if (
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        errorCode == BiometricPrompt.ERROR_CANCELED
                    ) {
                        onUsePin()
                    } else {
                        onFailure(errString.toString())
                    }
                }

                // The prompt stays open after a rejected attempt, so onFailure can fire several
                // times before a later success.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onFailure("Biometric not recognized. Try again or use your Comms PIN.")
                }
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("USE COMMS PIN")
            .setConfirmationRequired(false)
            .build()
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    private fun createCipher(create: Boolean): Cipher {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // getKey returns null when the alias is absent, which triggers generation below.
        val key = keyStore.getKey(KEY_ALIAS, null) as? SecretKey ?: run {
            require(create) { "Biometric key is unavailable" }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            val builder = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
            // Both branches require authentication for every key use: timeout 0 on API 30 and
            // later, and -1 on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            } else {
                @Suppress("DEPRECATION")
                builder.setUserAuthenticationValidityDurationSeconds(-1)
            }
            generator.init(builder.build())
            generator.generateKey()
        }
        // Initialising without an IV lets the keystore choose a random one. This init is where
        // KeyPermanentlyInvalidatedException surfaces after the enrolled biometrics change.
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
    }

    private fun deleteKey() {
        // Errors are swallowed, so disabling still succeeds when the key is already gone or the
        // keystore fails.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                deleteEntry(KEY_ALIAS)
            }
        }
    }
}
