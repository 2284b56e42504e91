package com.evterio.comm.calls.state

/**
 * How a call's media travels: straight between the devices on one network, through a STUN-found
 * address (directly or relayed), through a TURN relay, or through an SFU.
 */
enum class CallTransportPath {
    DIRECT,
    STUN_DIRECT,
    STUN_RELAY,
    TURN_RELAY,
    SFU,
}
