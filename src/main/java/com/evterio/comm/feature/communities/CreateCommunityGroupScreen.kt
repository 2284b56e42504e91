package com.evterio.comm.feature.communities

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.evterio.comm.feature.channels.CreateGroupScreen

/**
 * Route `createCommunityGroup/{communityId}`: the group form in Community mode, which links the new
 * group to the Community and then returns to it. The id is read once, while this route is the
 * current entry; Navigation has already decoded it.
 */
@Composable
fun CreateCommunityGroupScreen(nav: NavHostController) {
    val communityId = remember { nav.currentBackStackEntry?.arguments?.getString("communityId").orEmpty() }
    CreateGroupScreen(nav, communityId)
}
