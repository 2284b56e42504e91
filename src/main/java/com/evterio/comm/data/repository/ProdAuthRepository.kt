/*
 * Keeps the unlocked flag in one MutableStateFlow that every unlock method writes and lock resets,
 * while callers only read it through unlocked. A failed passcode or pattern check writes false, so
 * it also locks a session that was already open.
 */
package com.evterio.comm.data.repository

import com.evterio.comm.core.security.ProtectedChannelSession
import com.evterio.comm.core.security.SecurePasscodeStore
import com.evterio.comm.domain.repository.AuthRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Production [AuthRepository]. Passcode checks go through
 * [SecurePasscodeStore]; authentication is a verify-or-create. Locking clears
 * the protected channel session and the unlocked flag.
 */
class ProdAuthRepository @Inject constructor(
    private val passcodes: SecurePasscodeStore,
    private val protectedChannels: ProtectedChannelSession,
) : AuthRepository {

    /**
     * Starts false, so a new instance stays locked until an unlock call succeeds.
     */
    private val state = MutableStateFlow(false)

    override val unlocked: StateFlow<Boolean> = state.asStateFlow()

    override suspend fun unlock(code: String): Boolean {
        val ok = passcodes.verifyOrCreate(code)
        state.value = ok
        return ok
    }

    override suspend fun unlockPattern(pattern: String): Boolean {
        val ok = passcodes.verifyPattern(pattern)
        state.value = ok
        return ok
    }

    override fun unlockBiometric() { state.value = true }

    override fun lock() {
        // The session is cleared before the flag drops, so by the time false is published no
        // channel session remains.
        protectedChannels.clear()
        state.value = false
    }
}
