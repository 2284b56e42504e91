package com.evterio.comm.domain.repository

/** Whether the backend connection settings are present in this build. */
enum class BackendConfigurationState { Configured, Missing }
