package com.evterio.comm.domain.repository

/** How far this install is from a registered device on the backend. */
enum class RegistrationState { NotRegistered, CreatingOrRestoringAccount, DeviceRegistered }
