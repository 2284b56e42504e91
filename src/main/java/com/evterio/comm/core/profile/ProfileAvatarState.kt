/*
 * Holds one user's avatar snapshot: its remembered path, cached file and loading flag.
 */
package com.evterio.comm.core.profile

import java.io.File

data class ProfileAvatarState(
    val remoteUserId: String,
    val canonicalPath: String? = null,
    val cachedFile: File? = null,
    val loading: Boolean = false,
)
