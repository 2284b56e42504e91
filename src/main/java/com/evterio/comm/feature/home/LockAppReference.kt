package com.evterio.comm.feature.home

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls lockApp on the receiver, which must be a HomeSecurityViewModel.
 */
internal class LockAppReference(receiver: Any) :
    FunctionReferenceImpl(0, receiver, HomeSecurityViewModel::class.java, "lockApp", "lockApp()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeSecurityViewModel).lockApp()
    }
}
