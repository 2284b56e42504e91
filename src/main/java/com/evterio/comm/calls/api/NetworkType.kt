/*
 * Lists the six transport kinds that NetworkSnapshot reports as its type.
 */
package com.evterio.comm.calls.api

enum class NetworkType { WIFI, CELLULAR, ETHERNET, VPN, OTHER, NONE }
