/*
 * Route kinds a CallAudioEndpoint can report, from earpiece to Bluetooth, or UNKNOWN.
 */
package com.evterio.comm.calls.api

enum class CallAudioEndpointType { EARPIECE, SPEAKER, WIRED_HEADSET, BLUETOOTH, UNKNOWN }
