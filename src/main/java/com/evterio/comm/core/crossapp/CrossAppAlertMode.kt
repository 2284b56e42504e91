/*
 * Four alert modes, each given a description by CrossAppAlertModeCopy.
 */
package com.evterio.comm.core.crossapp

enum class CrossAppAlertMode { ALLOW, SILENT, MUTE, BLOCK }
