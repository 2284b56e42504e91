/*
 * BootstrapOrderPolicy returns every stage here except COMPLETE.
 */
package com.evterio.comm.domain.policy

enum class BootstrapStage { AUTHENTICATION, PROFILE, DEVICE, REALTIME, INITIAL_SYNC, COMPLETE }
