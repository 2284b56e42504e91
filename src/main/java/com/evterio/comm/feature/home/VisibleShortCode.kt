/*
 * Gives the short code only when the given disclosure is revealed, otherwise null.
 */
package com.evterio.comm.feature.home

import com.evterio.comm.domain.repository.ShortPairingCode

fun visibleShortCode(
    shortCode: ShortPairingCode?,
    qrDisclosureState: QrDisclosureState,
): ShortPairingCode? = shortCode.takeIf { qrDisclosureState.revealed }
