/*
 * Lists three registration outcomes: registered, pending and failed.
 */
package com.evterio.comm.core.push

enum class FirebaseRegistrationState { REGISTERED, PENDING, FAILED }
