/*
 * Five connection states for the realtime link, from Disconnected through Failed.
 */
package com.evterio.comm.domain.model

enum class RealtimeState { Disconnected, Connecting, Connected, Reconnecting, Failed }
