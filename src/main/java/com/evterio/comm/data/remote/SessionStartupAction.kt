/*
 * Lists the four outcomes SessionRestorationPolicy.decide can return.
 */
package com.evterio.comm.data.remote

enum class SessionStartupAction {
    RestoreAndRefresh,
    RestoreOffline,
    RequireInRangeAccount,
    FailWithoutNetwork
}
