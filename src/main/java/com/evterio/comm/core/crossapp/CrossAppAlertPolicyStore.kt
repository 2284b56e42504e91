/*
 * Decides how each cross-app event is presented, using per-source modes kept through the
 * persistence interface. Only nav, evac and survival have modes; mode and setMode throw
 * IllegalArgumentException for any other id, and a source with nothing stored reads as ALLOW.
 * decision checks BLOCK first, then the critical override, and then maps the mode.
 */
package com.evterio.comm.core.crossapp

class CrossAppAlertPolicyStore(
    private val persistence: CrossAppAlertPolicyPersistence,
) {
    val supportedSources = listOf(CrossAppApps.NAV, CrossAppApps.EVAC, CrossAppApps.SURVIVAL)

    fun mode(sourceApp: String): CrossAppAlertMode {
        require(sourceApp in supportedSources)
        return persistence.readMode(sourceApp) ?: CrossAppAlertMode.ALLOW
    }

    fun setMode(sourceApp: String, mode: CrossAppAlertMode) {
        require(sourceApp in supportedSources)
        persistence.writeMode(sourceApp, mode)
    }

    fun criticalOverrideEnabled(): Boolean = persistence.readCriticalOverride()

    fun setCriticalOverride(enabled: Boolean) {
        persistence.writeCriticalOverride(enabled)
    }

    fun decision(event: CrossAppEvent): CrossAppAlertDecision {
        // Sources without a per-app mode get the full default presentation.
        if (event.originalSourceApp !in supportedSources) return CrossAppAlertDecision(true, true, true)

        val mode = mode(event.originalSourceApp)
        if (mode == CrossAppAlertMode.BLOCK) return CrossAppAlertDecision(false, false, false)
        // Because BLOCK has already returned above, the override never revives a blocked source;
        // it lifts SILENT or MUTE to full presentation, and the last argument is true exactly in
        // those two cases.
        if (criticalOverrideEnabled() && CrossAppSosPresentation.isVerifiedCritical(event)) {
            return CrossAppAlertDecision(true, true, true, mode != CrossAppAlertMode.ALLOW)
        }
        return when (mode) {
            CrossAppAlertMode.ALLOW -> CrossAppAlertDecision(true, true, true)
            CrossAppAlertMode.SILENT -> CrossAppAlertDecision(true, true, false)
            CrossAppAlertMode.MUTE -> CrossAppAlertDecision(true, false, false)
            CrossAppAlertMode.BLOCK -> error("handled above")
        }
    }
}
