// Stand-in for the app's backend (see ../BackendStandIn.kt): calls, phone-number calls and call history (section 3.5).
package standin.backend.rpc

import standin.backend.RpcRegistry

object CallHistoryRpcs {
    fun register(rpcs: RpcRegistry) {
    }
}
