/*
 * Defines the wire vocabulary shared with Nav: team event type names, command identifiers, reply
 * identifiers and response codes, plus lookups that test a raw string against those sets. Each
 * lookup trims and uppercases with Locale.ROOT before checking membership, so a value differing
 * only in case or surrounding whitespace still matches. ETA_REQUEST and ETA_SHARE belong to both
 * the command and reply sets, and "NEED_HELP" is both a command and a response code.
 */
package com.evterio.comm.core.crossapp

import java.util.Locale

object NavCommandContract {
    const val SCHEMA_VERSION: Int = 1
    const val TEAM_EVENT_COMMAND: String = "command"
    const val TEAM_EVENT_WAYPOINT: String = "waypoint"
    const val TEAM_EVENT_SOS: String = "sos"

    const val GO_THERE = "GO_THERE"
    const val REQUEST_TO_ME = "ON_ME"
    const val REGROUP = "REGROUP"
    const val CHECK_IN = "CHECK_IN"
    const val ETA_REQUEST = "ETA_REQUEST"
    const val ROGER = "ROGER"
    const val NEGATIVE = "NEGATIVE"
    const val ON_MY_WAY = "ON_MY_WAY"
    const val ETA_SHARE = "ETA_SHARE"
    const val MOVEMENT_REPLY = "MOVEMENT_REPLY"
    const val COMMAND_REPLY = "COMMAND_REPLY"

    /**
     * Commands accepted from the wire; the list mixes named constants with literals that have no
     * constant of their own.
     */
    val commandWireValues: Set<String> = setOf(
        CHECK_IN,
        GO_THERE,
        REGROUP,
        REQUEST_TO_ME,
        "MEET_HERE",
        "RDZ",
        "CAUTION",
        "ALL_CLEAR",
        "AVOID",
        "HOLD_POSITION",
        "CALL_ME",
        "NEED_HELP",
        "NEED_PICKUP",
        "NEED_SUPPLIES",
        "PICK_ME_UP",
        "COME_HOME",
        "WAIT_THERE",
        "ARE_YOU_OKAY",
        "STAY_TOGETHER",
        "RUNNING_LATE",
        "IM_HERE",
        "TRACK_ME",
        "STOP_TRACKING",
        "IM_SAFE",
        "IM_DELAYED",
        "CONTINUE",
        "STOP",
        "TURN_BACK",
        "TRAIL_BLOCKED",
        "WEATHER_AHEAD",
        "NEED_WATER",
        "NEED_GAS",
        "SPLIT_UP",
        "CAMERA_AHEAD",
        "ACCIDENT_AHEAD",
        "PULL_OVER",
        "SLOW_DOWN",
        "ROAD_BLOCKED",
        "START_NOW",
        "PAUSE",
        "ENTRANCE_CHANGED",
        "STAFF_NEEDED",
        "GUEST_MISSING",
        "FALL_BACK",
        "SEARCH_THIS_AREA",
        "AREA_CLEAR",
        "VICTIM_FOUND",
        "NEED_MEDIC",
        "NEED_EXTRACTION",
        "RETURN_TO_BASE",
        ETA_REQUEST,
        ETA_SHARE,
        "MESSAGE",
    )

    /**
     * Holds the same strings as the MOVEMENT_REPLY and COMMAND_REPLY constants, written as
     * literals.
     */
    val replyWireValues: Set<String> = setOf(
        "MOVEMENT_REPLY",
        "COMMAND_REPLY",
        ETA_REQUEST,
        ETA_SHARE,
    )

    val responseCodes: Set<String> = setOf(
        ON_MY_WAY,
        ROGER,
        NEGATIVE,
        "DELAYED",
        "SAFE",
        "NOT_SAFE",
        "AT_HOME",
        "AT_CAMPSITE",
        "I_CAN_BRING_IT",
        "NEED_DETAILS",
        "CANNOT_ASSIST",
        "CALLING",
        "LATER",
        "CANNOT",
        "SEEN",
        "AVOIDING",
        "SHARE_ETA",
        "NOT_NOW",
        "NEED_HELP",
    )

    /**
     * A null input makes the safe-call chain yield null, which is never in the set, so the result
     * is false; " go_there " becomes "GO_THERE" and returns true.
     */
    fun isKnownCommand(value: String?): Boolean =
        value?.trim()?.uppercase(Locale.ROOT) in commandWireValues

    fun isKnownReply(value: String?): Boolean =
        value?.trim()?.uppercase(Locale.ROOT) in replyWireValues

    fun isKnownResponse(value: String?): Boolean =
        value?.trim()?.uppercase(Locale.ROOT) in responseCodes
}
