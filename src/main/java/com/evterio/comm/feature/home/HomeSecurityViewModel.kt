/*
 * Offers one action that locks the app through the injected AuthRepository and holds no state of
 * its own.
 */
package com.evterio.comm.feature.home

import androidx.lifecycle.ViewModel
import com.evterio.comm.domain.repository.AuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class HomeSecurityViewModel @Inject constructor(
    private val auth: AuthRepository
) : ViewModel() {
    fun lockApp() {
        auth.lock()
    }
}
