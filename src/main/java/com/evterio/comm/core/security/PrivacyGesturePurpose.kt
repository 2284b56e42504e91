/*
 * Lists two gesture purposes, Activate and Reveal, as plain constants.
 */
package com.evterio.comm.core.security

enum class PrivacyGesturePurpose { Activate, Reveal }
