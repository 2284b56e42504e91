// Stand-in for the app's backend (see ../BackendStandIn.kt): the list of RPC areas.
package standin.backend.rpc

import standin.backend.RpcRegistry

/**
 * Every area of RPCs (notes/backend.md section 3), each in its own file with a `register` that
 * puts its functions into the registry. A new area adds one line here.
 */
object RpcAreas {
    val all: List<(RpcRegistry) -> Unit> = listOf(
        CallsRpcs::register,
        EntitlementRpcs::register,
        DeviceRpcs::register,
        ProfileRpcs::register,
        ContactRpcs::register,
        PairingRpcs::register,
        MessagingRpcs::register,
        CallHistoryRpcs::register,
        GroupRpcs::register,
        CommunityRpcs::register,
        StoryRpcs::register,
        SosRpcs::register,
        CrossAppRpcs::register,
        HistoryLinkRpcs::register,
        AppRuntimeRpcs::register,
    )
}
