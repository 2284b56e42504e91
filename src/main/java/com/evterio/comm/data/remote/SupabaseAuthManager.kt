/*
 * Keeps the app's remote account session in line with the Supabase auth client and publishes the
 * outcome as a SupabaseAuthInfo state flow that other code observes. A collector started in init
 * turns the library's session status changes into that flow. ensureAuthenticated runs under a
 * mutex, restores the stored session, checks whether it is fresh and refreshes it, choosing the
 * published state through SessionRestorationPolicy and OnlineSessionPolicy. Sign-in, sign-up and
 * OAuth entry points share helpers that set SigningIn, wait for a user and turn failures into
 * readable messages that are also published. The restorationComplete flag, written by most of
 * these paths, tells ensureAuthenticated whether this process has already resolved a session, and
 * OAuth provider readiness is probed over HTTP and kept in its own flow.
 */
package com.evterio.comm.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evterio.comm.core.diagnostics.SafeDiagnostics
import com.evterio.comm.domain.model.SupabaseAuthInfo
import com.evterio.comm.domain.model.SupabaseAuthState
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.Apple
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.providers.builtin.Phone
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.exceptions.HttpRequestException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Hilt singleton, so one instance holds the shared state flows, the mutex and the
 * restorationComplete flag for the whole process.
 */
@Singleton
class SupabaseAuthManager @Inject constructor(
    internal val client: SupabaseClient,
    private val validator: SupabaseConfigurationValidator,
    @ApplicationContext private val context: Context,
    internal val diagnostics: SafeDiagnostics,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling the session-status collector or other
     * launched work. Uncaught failures go to diagnostics under "supabase_auth". The IO dispatcher
     * suits the blocking HTTP probes run from this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            diagnostics.recordException("supabase_auth", throwable)
        },
    )
    /**
     * Only ensureAuthenticated takes this lock, so concurrent restore calls run one after another.
     * Sign-in, sign-out and the status collector still write _state without it.
     */
    private val mutex = Mutex()
    /**
     * Many paths write this flow and the last write wins. Internal visibility lets other code in
     * the module set it directly.
     */
    internal val _state = MutableStateFlow(SupabaseAuthInfo())
    val state: StateFlow<SupabaseAuthInfo> = _state.asStateFlow()
    private val _oauthReadiness = MutableStateFlow(OAuthProviderReadiness())
    val oauthReadiness: StateFlow<OAuthProviderReadiness> = _oauthReadiness.asStateFlow()
    /**
     * Set by start so that later calls return at once; nothing in this class sets it back to
     * false.
     */
    @Volatile internal var started = false
    /**
     * True once this process has settled a session outcome. The fast reuse path and the skipping
     * of a fresh session's refresh in ensureAuthenticated depend on it.
     */
    @Volatile internal var restorationComplete = false

    init {
        // Runs for the life of the singleton and mirrors library status changes into _state
        // alongside the explicit restore and sign-in paths.
        scope.launch {
            client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Authenticated -> publishSession(SupabaseAuthState.Authenticated)
                    is SessionStatus.RefreshFailure ->
                        publishSession(
                            if (status.cause is HttpRequestException) {
                                // An HTTP request failure during refresh counts as a network
                                // problem, so the cached session is still shown as usable offline.
                                // Any other cause is published as AuthenticationFailed, with the
                                // same message text.
                                SupabaseAuthState.OfflineWithCachedSession
                            } else {
                                SupabaseAuthState.AuthenticationFailed
                            },
                            "Authentication temporarily unavailable; cached session kept",
                        )
                    is SessionStatus.NotAuthenticated -> Unit
                    // Shows Initializing without marking restoration complete.
                    SessionStatus.Initializing -> _state.value = sessionInfo(SupabaseAuthState.Initializing, null)
                }
            }
        }
    }

    /**
     * Starts the OAuth probes and one restore attempt in the background, and only on the first
     * call.
     */
    fun start() {
        if (started) return
        started = true
        refreshOAuthReadiness()
        scope.launch { ensureAuthenticated() }
    }
    /**
     * Fire-and-forget wrapper. Results arrive later in oauthReadiness.
     */
    fun refreshOAuthReadiness() {
        scope.launch { refreshOAuthReadinessNow() }
    }

    /**
     * Returns true only when a user with a fresh session has been confirmed while online. Every
     * other outcome publishes a state and returns false, including outcomes where a cached session
     * is kept offline.
     */
    suspend fun ensureAuthenticated(forceRefresh: Boolean = false): Boolean = mutex.withLock {
        // Without a backend configuration there is nothing to restore, so restoration is marked
        // done and the validator's message is published.
        if (!validator.configured) {
            restorationComplete = true
            _state.value = SupabaseAuthInfo(SupabaseAuthState.BackendNotConfigured, lastError = validator.statusMessage())
            return false
        }
        return runCatching {
            // The library resets its status to Initializing when the app goes to the background
            // (enableLifecycleCallbacks) and loads the stored session again only on the next
            // start, so background work (push sync) loads it here instead of waiting for that.
            if (restorationComplete && client.auth.sessionStatus.value is SessionStatus.Initializing) {
                client.auth.loadFromStorage()
            } else {
                // On other calls, this waits for the library's own startup load of the stored
                // session to finish.
                client.auth.awaitInitialization()
            }
            // Private preferences that remember which backend project the stored session belongs
            // to.
            val binding = context.getSharedPreferences("ircomm_backend_binding", Context.MODE_PRIVATE)
            // A missing value on first run also counts as a mismatch. The session is cleared, the
            // current reference is stored, and restorationComplete is reset so a full restore and
            // refresh follows.
            if (binding.getString("project_ref", null) != "your-project-ref") {
                // Drop any session that belongs to a different backend project.
                clearSession()
                binding.edit().putString("project_ref", "your-project-ref").apply()
                restorationComplete = false
            }
            // Only sessions whose user has an email or a phone are kept. Anonymous sessions are
            // signed out here and treated as absent.
            val session = client.auth.currentSessionOrNull()
                ?.takeIf { !it.user?.email.isNullOrBlank() || !it.user?.phone.isNullOrBlank() }
                ?: run {
                    clearSession()
                    null
                }
            // Applies the same email-or-phone rule to the user. The fast path below needs a
            // non-null user to run.
            val currentUser = session?.user?.takeIf { !it.email.isNullOrBlank() || !it.phone.isNullOrBlank() }
            val isOnline = isOnline()
            // Taken once so that both freshness checks before any refresh use the same clock
            // reading.
            val nowEpochSeconds = Instant.now().epochSecond

            // Reuse a session this process has already resolved while it is still fresh.
            if (restorationComplete && !forceRefresh && currentUser != null) {
                // An already resolved session stays usable offline, but false tells callers not to
                // do remote work.
                if (!isOnline) {
                    publishSession(SupabaseAuthState.OfflineWithCachedSession)
                    return@runCatching false
                }
                // A stale session falls through to the full decision below instead of being
                // published as Authenticated.
                if (OnlineSessionPolicy.isFresh(session?.expiresAt?.epochSeconds, nowEpochSeconds)) {
                    publishSession(SupabaseAuthState.Authenticated)
                    return@runCatching true
                }
            }

            // The policy sees only whether a usable session exists and whether the device is
            // online, and returns one of the four actions handled below.
            val action = SessionRestorationPolicy.decide(
                session != null,
                isOnline,
            )
            when (action) {
                SessionStartupAction.RestoreAndRefresh,
                SessionStartupAction.RestoreOffline -> {
                    // Both restore actions share this branch, and being online is checked again
                    // here, so the action label alone does not decide the offline outcome.
                    if (!isOnline) {
                        restorationComplete = true
                        publishSession(SupabaseAuthState.OfflineWithCachedSession)
                        return@runCatching false
                    }
                    // A restored session that is still fresh skips the network refresh.
                    if (
                        forceRefresh ||
                        !restorationComplete ||
                        !OnlineSessionPolicy.isFresh(session?.expiresAt?.epochSeconds, nowEpochSeconds)
                    ) {
                        // Published before the network call so observers see the refresh in
                        // progress.
                        _state.value = sessionInfo(SupabaseAuthState.Refreshing, null)
                        // Refresh exceptions are caught here, so they never reach the outer
                        // getOrElse. A failed refresh is judged by the checks that follow.
                        val refreshSucceeded = runCatching { client.auth.refreshCurrentSession() }.isSuccess
                        // Judge the refresh by the session actually stored afterwards.
                        val refreshedSession = client.auth.currentSessionOrNull()
                        val refreshedFresh = OnlineSessionPolicy.isFresh(
                            refreshedSession?.expiresAt?.epochSeconds,
                            Instant.now().epochSecond,
                        )
                        // Example: the refresh throws but the old session and user remain, so the
                        // state becomes OfflineWithCachedSession with "Sign in again to
                        // reconnect". If no user remains, it becomes AuthenticationFailed.
                        if (!refreshSucceeded || !refreshedFresh) {
                            restorationComplete = true
                            _state.value = when {
                                refreshedSession?.user != null -> sessionInfo(
                                    SupabaseAuthState.OfflineWithCachedSession,
                                    "Sign in again to reconnect",
                                )
                                else -> SupabaseAuthInfo(
                                    SupabaseAuthState.AuthenticationFailed,
                                    lastError = "Sign in again to reconnect",
                                )
                            }
                            return@runCatching false
                        }
                    }
                }
                // No usable session and no network, so there is nothing to restore and the user
                // must sign in once online.
                SessionStartupAction.FailWithoutNetwork -> {
                    restorationComplete = true
                    _state.value = SupabaseAuthInfo(
                        SupabaseAuthState.AuthenticationFailed,
                        lastError = "Connect to the internet and sign in to your AnonIncog account",
                    )
                    return@runCatching false
                }
                // Online but with no usable session, so the user is asked to sign in.
                SessionStartupAction.RequireInRangeAccount -> {
                    restorationComplete = true
                    _state.value = SupabaseAuthInfo(
                        SupabaseAuthState.AuthenticationFailed,
                        lastError = "Sign in to your AnonIncog Comms account",
                    )
                    return@runCatching false
                }
            }

            // Reached after a successful or skipped refresh. It waits up to five seconds for the
            // library to expose the user.
            val user = awaitCurrentUser()
            // The session is read again because the refresh above may have replaced it. Both a
            // user and a fresh expiry are needed.
            val authenticated = user != null &&
                OnlineSessionPolicy.isFresh(
                    client.auth.currentSessionOrNull()?.expiresAt?.epochSeconds,
                    Instant.now().epochSecond,
                )
            restorationComplete = true
            if (authenticated) {
                publishSession(SupabaseAuthState.Authenticated)
            } else {
                _state.value = SupabaseAuthInfo(
                    SupabaseAuthState.AuthenticationFailed,
                    lastError = "Sign in again to reconnect",
                )
            }
            // The runCatching result. Early return@runCatching values also end up here and bypass
            // getOrElse.
            authenticated
        }.getOrElse { error ->
            val cachedUser = client.auth.currentSessionOrNull()?.user
            restorationComplete = true
            _state.value = if (cachedUser != null) {
                sessionInfo(SupabaseAuthState.OfflineWithCachedSession, "Authentication temporarily unavailable; cached session kept")
            } else {
                SupabaseAuthInfo(SupabaseAuthState.AuthenticationFailed, lastError = "AnonIncog account authentication failed")
            }
            false
        }
    }

    /**
     * The email is trimmed and lowercased so the same address always matches. The password is sent
     * exactly as typed.
     */
    suspend fun signInEmail(email: String, password: String): Result<Unit> = accountAction {
        client.auth.signInWith(Email) {
            this.email = email.trim().lowercase()
            this.password = password
        }
    }

    /**
     * Sign-up may return without a session while email confirmation is pending, so accountAction
     * is told to accept a missing user. display_name is left out of the metadata when null.
     */
    suspend fun signUpEmail(email: String, password: String, callsign: String, displayName: String?): Result<Unit> = accountAction(allowPendingEmailConfirmation = true) {
        client.auth.signUpWith(Email, redirectUrl = AUTH_REDIRECT_URL) {
            this.email = email.trim().lowercase()
            this.password = password
            data = buildJsonObject {
                put("callsign", callsign)
                displayName?.let { put("display_name", it) }
            }
        }
    }

    /**
     * Does not use accountAction because sending a link creates no session to wait for. It still
     * checks the address shape and the configuration first.
     */
    suspend fun sendEmailMagicLink(email: String): Result<Unit> = run {
        val cleanEmail = email.trim()
        if (!cleanEmail.contains("@")) return@run Result.failure(IllegalArgumentException("Enter a valid email address"))
        if (!validator.configured) return@run Result.failure(IllegalStateException(validator.statusMessage() ?: "Connection setup is incomplete"))
        _state.value = SupabaseAuthInfo(SupabaseAuthState.SigningIn)
        val result = runCatching {
            client.auth.signInWith(OTP, redirectUrl = AUTH_REDIRECT_URL) {
                this.email = cleanEmail.lowercase()
                // The account is created on first use of the link.
                createUser = true
            }
            // With no session yet, the success notice travels in lastError alongside the
            // AuthenticationFailed state.
            _state.value = SupabaseAuthInfo(
                SupabaseAuthState.AuthenticationFailed,
                lastError = "Secure access link sent. Open it on this phone to sign in or finish setting up the account.",
            )
        }
        // Failures get a readable message, which is also published. Success passes through
        // unchanged.
        result.mapFailure()
    }


    /**
     * Phone numbers are only trimmed, with no other normalisation.
     */
    suspend fun signInPhone(phone: String, password: String): Result<Unit> =
        accountAction {
            client.auth.signInWith(Phone) {
                this.phone = phone.trim()
                this.password = password
            }
        }

    /**
     * Unlike email sign-up, no pending-confirmation allowance is passed, so a sign-up that yields
     * no user within five seconds fails the requireNotNull check.
     */
    suspend fun signUpPhone(phone: String, password: String, callsign: String, displayName: String?): Result<Unit> =
        accountAction {
            client.auth.signUpWith(Phone) {
                this.phone = phone.trim()
                this.password = password
                data = buildJsonObject {
                    put("callsign", callsign)
                    displayName?.let { put("display_name", it) }
                }
            }
        }

    /**
     * Readiness is read through a lambda so oauthAction sees the value again after it re-probes.
     */
    suspend fun signInGoogle(): Result<Unit> = oauthAction("Google", { _oauthReadiness.value.google }) {
        client.auth.signInWith(Google)
    }

    suspend fun signInApple(): Result<Unit> = oauthAction("Apple", { _oauthReadiness.value.apple }) {
        client.auth.signInWith(Apple)
    }

    /**
     * Clears the library session, then publishes a signed-out failure state. Marking restoration
     * complete keeps ensureAuthenticated from treating the next call as a first restore.
     */
    suspend fun signOut() {
        clearSession()
        restorationComplete = true
        _state.value = SupabaseAuthInfo(SupabaseAuthState.AuthenticationFailed, lastError = "Signed out")
    }

    suspend fun signOutReplacedDevice() {
        clearSession()
        restorationComplete = true
        _state.value = SupabaseAuthInfo(
            SupabaseAuthState.AuthenticationFailed,
            lastError = "This account was signed in on a newer device. Sign in again to use this device.",
        )
    }

    /**
     * Reads the library's current user directly, not the published state.
     */
    fun remoteUserId(): String? = client.auth.currentUserOrNull()?.id

    /**
     * All of these must hold: the published state is Authenticated and not anonymous, and the
     * library has a user whose id equals expectedUserId when one is given.
     */
    fun readyForRemoteWork(expectedUserId: String? = null): Boolean {
        val state = _state.value
        val currentUserId = remoteUserId()
        return state.state == SupabaseAuthState.Authenticated && !state.anonymous && currentUserId != null &&
            (expectedUserId == null || expectedUserId == currentUserId)
    }

    /**
     * Polls every 50 ms for up to five seconds, about 100 checks, and returns null on timeout.
     */
    private suspend fun awaitCurrentUser(): UserInfo? = withTimeoutOrNull(5_000) {
        while (client.auth.currentUserOrNull() == null) delay(50)
        client.auth.currentUserOrNull()
    }

    /**
     * Only Authenticated and OfflineWithCachedSession mark restoration complete. Other states
     * leave the flag as it is.
     */
    internal fun publishSession(state: SupabaseAuthState, error: String? = null) {
        if (
            state == SupabaseAuthState.Authenticated ||
            state == SupabaseAuthState.OfflineWithCachedSession
        ) {
            restorationComplete = true
        }
        _state.value = sessionInfo(state, error)
    }

    /**
     * Builds a snapshot from the library's current session. With no session, the user id and
     * expiry are null and anonymous is true, since both the email and phone checks pass on null.
     */
    private fun sessionInfo(
        state: SupabaseAuthState,
        error: String?,
    ): SupabaseAuthInfo {
        val session = client.auth.currentSessionOrNull()
        val user = session?.user
        return SupabaseAuthInfo(
            state = state,
            remoteUserId = user?.id,
            sessionExpiresAtEpochSeconds = session?.expiresAt?.epochSeconds,
            anonymous = user?.email.isNullOrBlank() && user?.phone.isNullOrBlank(),
            lastError = error,
        )
    }

    /**
     * Signs out only when a session exists. Sign-out errors are swallowed so callers always
     * continue.
     */
    internal suspend fun clearSession() {
        if (client.auth.currentSessionOrNull() != null) {
            runCatching { client.auth.signOut() }
        }
    }

    /**
     * Shared by the password flows: it checks configuration, publishes SigningIn, runs the block,
     * waits for a user and publishes the result.
     */
    private suspend fun accountAction(
        allowPendingEmailConfirmation: Boolean = false,
        block: suspend () -> Unit,
    ): Result<Unit> {
        if (!validator.configured) return Result.failure(IllegalStateException(validator.statusMessage() ?: "Connection setup is incomplete"))
        _state.value = SupabaseAuthInfo(SupabaseAuthState.SigningIn)
        return runCatching<Unit> {
            block()
            val user = awaitCurrentUser()
            // Returning here keeps the Result successful even though nobody is signed in yet.
            if (user == null && allowPendingEmailConfirmation) {
                // Email confirmation is still pending, so no session exists yet.
                _state.value = SupabaseAuthInfo(
                    SupabaseAuthState.AuthenticationFailed,
                    lastError = "Account created. Check your email to confirm it, then sign in.",
                )
                return@runCatching
            }
            requireNotNull(user) { "Account session was not created" }
            // A user without email or phone is signed out again and reported as a failure through
            // mapFailure.
            val permanent = !user.email.isNullOrBlank() || !user.phone.isNullOrBlank()
            if (!permanent) {
                clearSession()
                error("A permanent AnonIncog account is required")
            }
            publishSession(SupabaseAuthState.Authenticated)
        }.mapFailure()
    }

    /**
     * Does not wait for a user. A session from the external provider flow reaches _state through
     * the sessionStatus collector.
     */
    private suspend fun oauthAction(providerName: String, currentStatus: () -> OAuthProviderStatus, block: suspend () -> Unit): Result<Unit> {
        if (!validator.configured) {
            return Result.failure(IllegalStateException(validator.statusMessage() ?: "Connection setup is incomplete"))
        }
        // Probe again in case the provider was configured after the last check.
        if (currentStatus() != OAuthProviderStatus.Ready) refreshOAuthReadinessNow()
        if (currentStatus() != OAuthProviderStatus.Ready) {
            return Result.failure(
                IllegalStateException(
                    "$providerName sign-in still needs its OAuth secret configured in the AnonIncog Comms service. Use email/password or email link for now.",
                ),
            )
        }
        // Any existing session is dropped before the provider flow starts, so a previous account
        // cannot linger alongside the new one.
        clearSession()
        _state.value = SupabaseAuthInfo(SupabaseAuthState.SigningIn)
        return runCatching<Unit> {
            block()
        }.mapFailure()
    }

    /**
     * Offline or unconfigured, both providers are marked Unavailable without any network calls.
     */
    private suspend fun refreshOAuthReadinessNow() {
        if (!validator.configured || !isOnline()) {
            _oauthReadiness.value = OAuthProviderReadiness(
                OAuthProviderStatus.Unavailable,
                OAuthProviderStatus.Unavailable,
            )
            return
        }
        // Default values are published first so observers see a reset while the two probes run one
        // after the other.
        _oauthReadiness.value = OAuthProviderReadiness()
        _oauthReadiness.value = OAuthProviderReadiness(
            google = probeOAuthProvider("google"),
            apple = probeOAuthProvider("apple"),
        )
    }

    /**
     * Every exception, including timeouts and malformed URLs, becomes Unavailable through
     * getOrDefault.
     */
    private fun probeOAuthProvider(provider: String): OAuthProviderStatus = runCatching {
        val encodedRedirect = URLEncoder.encode(AUTH_REDIRECT_URL, Charsets.UTF_8.name())
        val connection = URL(
            Endpoint.of("https://your-project-ref.supabase.example/auth/v1/authorize?provider=$provider&redirect_to=$encodedRedirect"),
        ).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so the authorize endpoint's own 3xx answer and its
            // Location header stay visible.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("apikey", SupabaseClientCredentials.publishableKey)
            val status = connection.responseCode
            val location = connection.getHeaderField("Location").orEmpty()
            // Example: 302 with a Location header gives Ready. 400 with a body containing "missing
            // OAuth secret" gives SetupRequired. A 200 or a 302 without Location reads the body
            // and usually gives Unavailable.
            if (status in 300..399 && location.isNotBlank()) {
                OAuthProviderStatus.Ready
            } else {
                // Status codes of 400 and above expose their body only through errorStream. A null
                // stream gives an empty body.
                val body = (if (status >= 400) connection.errorStream else connection.inputStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                when {
                    body.contains("missing OAuth secret", ignoreCase = true) ->
                        OAuthProviderStatus.SetupRequired
                    body.contains("unsupported provider", ignoreCase = true) ->
                        OAuthProviderStatus.SetupRequired
                    else -> OAuthProviderStatus.Unavailable
                }
            }
        } finally {
            // Runs on every path, including when reading the response throws.
            connection.disconnect()
        }
    }.getOrDefault(OAuthProviderStatus.Unavailable)

    /**
     * Leaves success untouched. On failure it publishes AuthenticationFailed with the friendly
     * message and wraps the original error as the cause.
     */
    private fun Result<Unit>.mapFailure(): Result<Unit> {
        val error = exceptionOrNull() ?: return this
        val message = friendlyAuthError(error)
        _state.value = SupabaseAuthInfo(SupabaseAuthState.AuthenticationFailed, lastError = message)
        return Result.failure(IllegalStateException(message, error))
    }

    /**
     * Checks run in order and the first match wins. Matching is done on the lowercased exception
     * message.
     */
    private fun friendlyAuthError(error: Throwable): String = when {
        error.message.orEmpty().lowercase().contains("missing oauth secret") ||
            error.message.orEmpty().lowercase().contains("unsupported provider") ->
            "This social sign-in still needs its OAuth secret configured in the AnonIncog Comms service. Use email/password or email link for now."
        error.message.orEmpty().lowercase().contains("email not confirmed") ->
            "Confirm your email first, then return here and sign in."
        error.message.orEmpty().lowercase().contains("invalid login credentials") ->
            "This email is not set up here yet, or the password is different. Recover access by email or set up this account once."
        error.message.orEmpty().lowercase().contains("user already registered") ->
            "That account already exists. Choose Sign in instead."
        error.message.orEmpty().lowercase().contains("rate limit") ->
            "Too many attempts. Wait a minute, then try again."
        // Messages about malformed headers or credential text all map to one restart notice
        // instead of echoing their content.
        error.message.orEmpty().lowercase().let {
            it.contains("illegal character") ||
                it.contains("header value") ||
                it.contains("sb_publishable_") ||
                (it.contains("authorization") && it.contains("bearer"))
        } -> "Connection credentials were repaired. Restart AnonIncog Comms and try again."
        else -> error.message?.takeIf { it.isNotBlank() }?.let {
            // Any other non-blank message is passed through the sanitizer before it is shown. A
            // blank or null message uses the generic text.
            SafeRemoteErrorMapper.sanitize(it)
        } ?: "Account authentication failed"
    }

    /**
     * Only checks that the active network claims internet capability. Reachability of the backend
     * is not tested.
     */
    internal fun isOnline(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        /**
         * Used both as the sign-up and link redirect and as the redirect_to parameter in the OAuth
         * probes.
         */
        private const val AUTH_REDIRECT_URL = "anonincog://auth-callback"
    }
}
