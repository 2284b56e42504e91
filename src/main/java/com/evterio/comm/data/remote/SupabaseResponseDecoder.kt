package com.evterio.comm.data.remote

import com.evterio.comm.domain.repository.RemoteResult

/**
 * Only an empty response uses the caller's code and message. Any other decode failure is reported
 * as SERIALIZATION, tagged with the stage.
 */
internal fun SupabaseDecoded.Failure.toRemoteFailure(
    stage: String,
    emptyCode: String = "EMPTY_RESULT",
    emptyMessage: String = "The service returned no data"
): RemoteResult.Failure = if (empty) RemoteResult.Failure(
    emptyCode, emptyMessage, false, stage, "EMPTY_RESULT"
) else RemoteResult.Failure(
    "SERIALIZATION",
    "Backend contract mismatch at $stage; apply the included AnonIncog Comms database repair",
    false,
    stage,
    "SERIALIZATION"
)
