/*
 * Declares two Preferences DataStore delegates on `Context` at top level, so each file name gets
 * one shared instance per process.
 */
package com.evterio.comm.core.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.identityDataStore by preferencesDataStore("local_identity")
internal val Context.passcodeDataStore by preferencesDataStore("secure_passcode")
