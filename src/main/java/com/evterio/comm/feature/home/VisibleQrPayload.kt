/*
 * Gives the payload only when the QR disclosure is revealed, otherwise empty.
 */
package com.evterio.comm.feature.home

fun visibleQrPayload(
    payload: String,
    qrDisclosureState: QrDisclosureState,
): String = if (qrDisclosureState.revealed) payload else ""
