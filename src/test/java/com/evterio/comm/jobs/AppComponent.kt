package com.evterio.comm.jobs

import com.evterio.comm.app.InRangeApplication
import com.evterio.comm.data.local.database.InRangeDatabase
import com.evterio.comm.data.local.entity.ContactEntity
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import standin.backend.BackendStandIn
import standin.backend.obj

/** The singleton that the app's Hilt component provides through its field [provider] (e.g. "databaseProvider"), the one the app's own classes get. */
internal fun <T> InRangeApplication.provided(provider: String): T {
    val component = generatedComponent()
    @Suppress("UNCHECKED_CAST")
    return (component.javaClass.getDeclaredField(provider).apply { isAccessible = true }.get(component) as Provider<T>).get()
}

/**
 * The user [meId] and [otherId] (shown as [name]) trust each other: both `contacts` rows at the
 * stand-in, and the contact on this phone, as their pairing left them.
 */
internal fun trustEachOther(app: InRangeApplication, backend: BackendStandIn, meId: String, otherId: String, name: String) {
    backend.db.upsert("contacts", obj("owner_user_id" to meId, "contact_user_id" to otherId, "trust_status" to "trusted"))
    backend.db.upsert("contacts", obj("owner_user_id" to otherId, "contact_user_id" to meId, "trust_status" to "trusted"))
    runBlocking {
        app.provided<InRangeDatabase>("databaseProvider").contactDao().upsert(ContactEntity(
            id = otherId, deviceId = "", callsign = name.uppercase(), displayName = name, publicIdentityKey = "",
            keyFingerprint = "", trustStatus = "Trusted", createdAt = System.currentTimeMillis(), remoteUserId = otherId,
        ))
    }
}
