package com.evterio.comm.feature.home

/**
 * Does nothing unless the QR is already revealed, so the code is never revealed first.
 */
internal fun IdentityViewModel.revealPairingCodeWithQr() {
    if (qrDisclosure.value.revealed) {
        if (!codeDisclosure.value.revealed) codeDisclosure.value = QrDisclosureState(revealed = true)
        // Start generating a code if none exists yet and none is in progress.
        if (shortCode.value == null && !generatingCode.value) generateCode()
    }
}
