package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

/**
 * Runs one remote operation and turns anything it throws into a [RemoteResult.Failure] through
 * [SafeRemoteErrorMapper], tagged with [code] as the stage, so raw server text never reaches the
 * caller. Results the block returns itself, success or failure, pass through unchanged.
 */
suspend fun <T> safeRemote(code: String, block: suspend () -> RemoteResult<T>): RemoteResult<T> =
    try {
        block()
    } catch (throwable: Throwable) {
        SafeRemoteErrorMapper.map(code, throwable)
    }
