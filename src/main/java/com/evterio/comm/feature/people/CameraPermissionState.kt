/*
 * Four outcomes produced by CameraPermissionController.state, one per branch there.
 */
package com.evterio.comm.feature.people

enum class CameraPermissionState {
    NotRequested,
    Granted,
    Denied,
    PermanentlyDenied,
}
