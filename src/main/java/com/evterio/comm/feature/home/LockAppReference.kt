/*
 * Function object that locks the app through its receiver, which must be a HomeSecurityViewModel.
 */
package com.evterio.comm.feature.home

internal class LockAppReference(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeSecurityViewModel).lockApp()
    }
}
