/*
 * Names the Nav activity to launch and the string extras it receives.
 */
package com.evterio.comm.core.crossapp

data class NavLaunchRequest(val packageName: String = "com.evterio.vectornav", val className: String = "com.evterio.vectornav.commsbridge.NavCrossAppOpenActivity", val extras: Map<String, String>)
