package com.evterio.comm.feature.channels

import androidx.compose.foundation.lazy.LazyListScope
import com.evterio.comm.data.remote.GroupMemberSnapshot

// Lets remember-style calls inside a LazyListScope just evaluate the calculation directly.
fun LazyListScope.remember(
    key1: List<GroupMemberSnapshot>,
    calculation: () -> List<GroupMemberSnapshot>,
): List<GroupMemberSnapshot> = calculation()
