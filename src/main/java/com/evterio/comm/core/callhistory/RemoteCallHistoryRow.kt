package com.evterio.comm.core.callhistory

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of list_my_voip_call_history_v2, as sent by the server. Times stay ISO-8601 text here;
 * CallHistoryRepository parses them and maps callType and status, so unknown values never fail
 * the decode.
 */
@Serializable
internal data class RemoteCallHistoryRow(
    @SerialName("call_id") val callId: String,
    @SerialName("caller_user_id") val callerUserId: String,
    @SerialName("callee_user_id") val calleeUserId: String,
    @SerialName("peer_name") val peerName: String = "",
    @SerialName("call_type") val callType: String = "voice",
    val status: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("answered_at") val answeredAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Long = 0,
    val seen: Boolean = false,
)
