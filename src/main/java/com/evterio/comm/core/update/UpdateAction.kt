/*
 * Sealed set of update-check outcomes; two carry the AppRelease they concern, the others carry no
 * data.
 */
package com.evterio.comm.core.update

sealed interface UpdateAction {
    data object Current : UpdateAction
    data class InstallerPermissionRequired(val release: AppRelease) : UpdateAction
    data class Available(val release: AppRelease) : UpdateAction
    data object InstallerOpened : UpdateAction
}
