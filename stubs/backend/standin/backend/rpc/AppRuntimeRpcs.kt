// Stand-in for the app's backend (see ../BackendStandIn.kt): app runtime and the rest (section 3.12).
package standin.backend.rpc

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import standin.backend.PgError
import standin.backend.RpcCall
import standin.backend.RpcRegistry
import standin.backend.VOID
import standin.backend.nowIso
import standin.backend.obj
import standin.backend.str
import standin.backend.uuid
import standin.backend.with

object AppRuntimeRpcs {
    fun register(rpcs: RpcRegistry) {
        GymDates.register(rpcs)
        PremiumHomeWidgets.register(rpcs)
        AppReleases.register(rpcs)
        Feedback.register(rpcs)
        PushDelivery.register(rpcs)
    }
}

/**
 * Gym dates (RPCs 107-110): `gym_dates` {id, host_user_id, title, place, scheduled_at, status
 * open|cancelled, created_at} and `gym_date_participants` {date_id, user_id, status
 * invited|accepted|declined}. A date is listed to its host and its participants; one created
 * without a recipient is an open invitation, shared by link, and takes whoever answers it.
 */
internal object GymDates {
    const val DATES = "gym_dates"
    const val PARTICIPANTS = "gym_date_participants"

    fun register(rpcs: RpcRegistry) {
        rpcs["list_gym_dates_v1"] = { call -> list(call, call.user()) }
        rpcs["create_gym_date_v1"] = { call -> create(call, call.user()) }
        rpcs["respond_gym_date_v1"] = { call ->
            val uid = call.user()
            val date = open(call)
            val accept = call.bool("p_accept") ?: throw PgError(400, "22023", "p_accept is required")
            val invited = call.db.first(PARTICIPANTS) { it.str("date_id") == date.str("id") && it.str("user_id") == uid }
            when {
                date.str("host_user_id") == uid -> throw PgError(400, "22023", "the host cannot answer their own gym date")
                invited != null -> call.db.update(PARTICIPANTS, { it === invited }) { it.with("status" to if (accept) "accepted" else "declined") }
                call.db.select(PARTICIPANTS) { it.str("date_id") == date.str("id") }.isEmpty() ->
                    call.db.insert(PARTICIPANTS, obj("date_id" to date.str("id"), "user_id" to uid, "status" to if (accept) "accepted" else "declined"))
                else -> throw PgError(403, "42501", "not invited to this gym date")
            }
            VOID
        }
        rpcs["cancel_gym_date_v1"] = { call ->
            val uid = call.user()
            val date = open(call)
            if (date.str("host_user_id") != uid) throw PgError(403, "42501", "only the host can cancel a gym date")
            call.db.update(DATES, { it.str("id") == date.str("id") }) { it.with("status" to "cancelled") }
            VOID
        }
    }

    private fun open(call: RpcCall): JsonObject {
        val id = call.string("p_date_id")
        return call.db.first(DATES) { it.str("id") == id && it.str("status") == "open" }
            ?: throw PgError(404, "P0002", "gym date not found or cancelled")
    }

    private fun name(call: RpcCall, uid: String?): String =
        call.db.first("profiles") { it.str("id") == uid }?.let { it.str("display_name")?.ifBlank { null } ?: it.str("callsign") }.orEmpty()

    private fun create(call: RpcCall, uid: String): JsonObject {
        val title = call.string("p_title").trim()
        val place = call.stringOrNull("p_place")?.trim().orEmpty()
        val scheduledAt = call.stringOrNull("p_scheduled_at")
        val recipients = call.strings("p_recipients")
        if (title.isEmpty()) throw PgError(400, "22023", "a gym date needs a title")
        if (recipients.size > 1 || uid in recipients) throw PgError(400, "22023", "a gym date invites at most one other person")
        if (scheduledAt != null) {
            val at = runCatching { Instant.parse(scheduledAt) }.getOrNull() ?: throw PgError(400, "22007", "invalid scheduled time")
            if (!at.isAfter(Instant.now()) || place.isEmpty()) throw PgError(400, "22023", "a scheduled gym date needs a future time and a place")
        }
        val id = uuid()
        call.db.insert(DATES, obj("id" to id, "host_user_id" to uid, "title" to title, "place" to place, "scheduled_at" to scheduledAt,
            "status" to "open", "created_at" to nowIso()))
        recipients.forEach { call.db.insert(PARTICIPANTS, obj("date_id" to id, "user_id" to it, "status" to "invited")) }
        return obj("id" to id, "share_url" to "https://comms.example/comms/?tab=chats&gymDate=$id")
    }

    private fun list(call: RpcCall, uid: String): JsonArray {
        val mine = call.db.select(PARTICIPANTS) { it.str("user_id") == uid }.mapNotNull { it.str("date_id") }.toSet()
        return JsonArray(call.db.select(DATES) { it.str("host_user_id") == uid || it.str("id") in mine }
            .sortedByDescending { it.str("created_at") }
            .map { date ->
                val participants = call.db.select(PARTICIPANTS) { it.str("date_id") == date.str("id") }
                obj(
                    "id" to date.str("id"),
                    "title" to date.str("title"),
                    "place" to date.str("place").orEmpty(),
                    "scheduled_at" to date.str("scheduled_at"),
                    "host_name" to name(call, date.str("host_user_id")),
                    "status" to date.str("status"),
                    "invite_status" to if (date.str("host_user_id") == uid) "host" else participants.first { it.str("user_id") == uid }.str("status"),
                    "participants" to participants.map { obj("user_id" to it.str("user_id"), "name" to name(call, it.str("user_id")), "status" to it.str("status")) },
                )
            })
    }
}

/**
 * The premium home widgets of the sister apps (RPC 105): the caller's stored rows in
 * `premium_home_app_widgets`, only for a premium tier as `my_app_entitlements_v1` reports it.
 * Every account here is unpaid, so the call is refused.
 */
internal object PremiumHomeWidgets {
    private val PREMIUM = setOf("premium", "tester", "tester_premium", "owner", "admin", "core_admin")

    fun register(rpcs: RpcRegistry) {
        rpcs["list_my_premium_home_app_widgets_v1"] = { call ->
            val uid = call.user()
            call.string("p_device_id")
            val tier = (call.backend.rpcs["my_app_entitlements_v1"]?.invoke(call) as? JsonArray)
                ?.map { it as JsonObject }?.firstOrNull { it.str("app_key") == "ir_comm" }?.str("tier")?.lowercase()
            if (tier !in PREMIUM) throw PgError(403, "42501", "premium tier required")
            JsonArray(call.db.select("premium_home_app_widgets") { it.str("user_id") == uid }.map { JsonObject(it - "user_id") })
        }
    }
}

/**
 * Self-update releases (RPC 116): `anonincog_comms_releases` {version_code, version_name,
 * storage_path (bucket anonincog-comms-updates), sha256, signer_sha256, size_bytes,
 * release_notes, mandatory}. The newest release is offered, as one row, or no row when none is
 * published; whether it is newer than the installed build, and whether its file is genuine, the
 * app decides.
 */
internal object AppReleases {
    const val RELEASES = "anonincog_comms_releases"

    fun register(rpcs: RpcRegistry) {
        rpcs["get_latest_anonincog_comms_release_v2"] = { call ->
            call.user()
            call.string("p_device_id")
            val latest = call.db.select(RELEASES).maxByOrNull { it.str("version_code")?.toLongOrNull() ?: 0L }
            JsonArray(listOfNotNull(latest))
        }
    }
}

/**
 * Feedback (RPC 111), kept in `anonincog_nav_feedback` with the sender; answers the new row's id
 * as a JSON string.
 */
internal object Feedback {
    const val FEEDBACK = "anonincog_nav_feedback"

    fun register(rpcs: RpcRegistry) {
        rpcs["submit_anonincog_nav_feedback"] = { call ->
            val uid = call.user()
            val message = call.string("p_message").trim()
            if (message.isEmpty() || message.length > 4_000) throw PgError(400, "22023", "feedback message must be 1 to 4000 characters")
            val id = uuid()
            call.db.insert(FEEDBACK, obj(
                "id" to id,
                "user_id" to uid,
                "category" to call.string("p_category"),
                "message" to message,
                "diagnostics" to (call.obj("p_diagnostics") ?: JsonObject(emptyMap())),
                "screenshot_paths" to call.array("p_screenshot_paths"),
                "app_version" to call.stringOrNull("p_app_version"),
                "app_version_code" to call.long("p_app_version_code"),
                "device_summary" to call.stringOrNull("p_device_summary"),
                "created_at" to nowIso(),
            ))
            JsonPrimitive(id)
        }
    }
}

/**
 * Push and delivery registration (RPCs 113-115) for one of the caller's own devices:
 * `comms_push_targets` {user_id, device_id, fid, enabled, updated_at}, `comms_push_receipts`
 * {event_id, device_id, user_id, stage, received_at} (one row a stage) and
 * `comms_delivery_capabilities` {user_id, device_id, version_code, delivery_method, enabled,
 * updated_at}. The stand-in sends no push itself.
 */
internal object PushDelivery {
    const val TARGETS = "comms_push_targets"
    const val RECEIPTS = "comms_push_receipts"
    const val CAPABILITIES = "comms_delivery_capabilities"

    private fun ownDevice(call: RpcCall, uid: String): String {
        val device = call.string("p_device_id")
        if (call.db.first("devices") { it.str("id") == device && it.str("user_id") == uid && it.str("revoked_at") == null } == null) {
            throw PgError(403, "42501", "device is not an active device of this account")
        }
        return device
    }

    fun register(rpcs: RpcRegistry) {
        rpcs["register_my_comms_push_target_v2"] = { call ->
            val uid = call.user()
            val device = ownDevice(call, uid)
            val fid = call.string("p_fid")
            if (fid.length !in 10..512) throw PgError(400, "22023", "p_fid must be 10 to 512 characters")
            call.db.upsert(TARGETS, obj("user_id" to uid, "device_id" to device, "fid" to fid,
                "enabled" to (call.bool("p_enabled") ?: true), "updated_at" to nowIso()), listOf("device_id"))
            VOID
        }
        rpcs["ack_my_comms_push_received_v1"] = { call ->
            val uid = call.user()
            val device = ownDevice(call, uid)
            val stage = call.string("p_stage")
            if (stage !in setOf("device_received", "notification_posted", "device_synced")) throw PgError(400, "22023", "unknown stage $stage")
            call.db.upsert(RECEIPTS, obj("event_id" to call.string("p_event_id"), "device_id" to device, "user_id" to uid,
                "stage" to stage, "received_at" to nowIso()), listOf("event_id", "device_id", "stage"), merge = false)
            VOID
        }
        rpcs["register_my_comms_delivery_capability_v1"] = { call ->
            val uid = call.user()
            val device = ownDevice(call, uid)
            call.db.upsert(CAPABILITIES, obj("user_id" to uid, "device_id" to device, "version_code" to call.long("p_version_code"),
                "delivery_method" to call.string("p_delivery_method"), "enabled" to (call.bool("p_enabled") ?: false),
                "updated_at" to nowIso()), listOf("device_id", "delivery_method"))
            VOID
        }
    }
}
