package com.evterio.comm.core.navigation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evterio.comm.core.callhistory.CallHistoryRepository
import com.evterio.comm.data.local.dao.ChannelDao
import com.evterio.comm.data.local.dao.OutboxMessageDao
import com.evterio.comm.data.local.dao.PairingRequestDao
import com.evterio.comm.domain.repository.RemoteMessagingRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.github.jan.supabase.SupabaseClient
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The counts behind the bottom bar's badges: unread messages on Chats, unseen missed calls on
 * Calls, and pending incoming pairing requests. Each comes from a local source (the channel and
 * pairing tables, the call history), so the badges show without waiting for the network. The
 * home-page preference decides whether the bar leads with Home.
 */
@HiltViewModel
class ShellBadgeViewModel @Inject constructor(
    channelDao: ChannelDao,
    pairingRequestDao: PairingRequestDao,
    outboxMessageDao: OutboxMessageDao,
    remote: RemoteMessagingRepository,
    private val callHistory: CallHistoryRepository,
    supabase: SupabaseClient,
    homePagePreference: HomePagePreference,
    @ApplicationContext context: Context,
) : ViewModel() {
    /** The sum of every channel's unread count; 0 until the table is first read. */
    val unreadMessages: StateFlow<Int> = channelDao.observeTotalUnread()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val pendingRequests: StateFlow<Int> = pairingRequestDao.observeIncomingPendingCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /** Missed calls not yet marked seen, counted over the call history last fetched. */
    val unseenMissedCalls: StateFlow<Int> = callHistory.unseenMissed
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    val homePage: StateFlow<HomePagePreferenceState> = homePagePreference.state

    init {
        // The history is fetched once per shell so the missed-call badge is current before the
        // Calls tab is opened. A failed fetch (signed out, offline) leaves the last known count.
        viewModelScope.launch { runCatching { callHistory.refresh() } }
    }
}
