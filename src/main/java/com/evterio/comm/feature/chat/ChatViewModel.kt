package com.evterio.comm.feature.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob stops one failing job cancelling its siblings; the scope has no ViewModel owner.
 */
private val burnOnLeaveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
