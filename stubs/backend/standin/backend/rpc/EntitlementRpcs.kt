// Stand-in for the app's backend (see ../BackendStandIn.kt): entitlements (notes/backend.md
// sections 3.12 and 8). Every account is unpaid: the free tier, no premium.
package standin.backend.rpc

import kotlinx.serialization.json.JsonArray
import standin.backend.RpcRegistry
import standin.backend.obj

object EntitlementRpcs {
    fun register(rpcs: RpcRegistry) {
        rpcs["my_app_entitlements_v1"] = { call ->
            call.user()
            JsonArray(listOf(obj("app_key" to "ir_comm", "tier" to "free")))
        }
    }
}
