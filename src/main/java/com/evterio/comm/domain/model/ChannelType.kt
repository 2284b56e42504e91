/*
 * Names the four channel kinds; a Channel defaults to PrivateGroup.
 */
package com.evterio.comm.domain.model

enum class ChannelType {
    Direct,
    PrivateGroup,
    CommunityAnnouncement,
    Emergency,
}
