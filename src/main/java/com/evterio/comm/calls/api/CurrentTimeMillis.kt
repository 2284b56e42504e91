/*
 * Supplies wall-clock epoch milliseconds from System.currentTimeMillis as a function value.
 */
package com.evterio.comm.calls.api

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
