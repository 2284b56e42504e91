/*
 * Wraps the security view model's lockApp as a no-argument function object.
 */
package com.evterio.comm.feature.home

class WidgetLockAppFunction(private val receiver: HomeSecurityViewModel) : () -> Unit {

    override fun invoke() {
        receiver.lockApp()
    }
}
