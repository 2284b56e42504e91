/*
 * Collects the insert flow with an InsertCollector, suspending until the flow completes or the
 * caller is cancelled.
 */
package com.evterio.comm.calls.signaling

import com.evterio.comm.calls.api.LocalCallIdentity

import io.github.jan.supabase.realtime.PostgresAction

import kotlinx.coroutines.flow.Flow

internal suspend fun startRealtimeInserts(
    inserts: Flow<PostgresAction.Insert>,
    client: SupabaseCallSignalingClient,
    identity: LocalCallIdentity,
) = inserts.collect(InsertCollector(client, identity))
