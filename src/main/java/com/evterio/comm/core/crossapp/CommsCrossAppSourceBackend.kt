/*
 * Suspending backend contract that lists pending transition requests and confirms one by its
 * request key.
 */
package com.evterio.comm.core.crossapp

import com.evterio.comm.domain.repository.RemoteResult

public interface CommsCrossAppSourceBackend {
    public suspend fun pending(): RemoteResult<List<CommsSourceTransitionRequest>>

    public suspend fun confirm(requestKey: String): RemoteResult<CommsSourceConfirmation>
}
