/*
 * Receipt stages; wire is the value sent to the RPC and persisted.
 */
package com.evterio.comm.core.push

enum class PushReceiptStage(val wire: String) {
    DeviceReceived("device_received"),
    NotificationPosted("notification_posted"),
    DeviceSynced("device_synced"),
}
