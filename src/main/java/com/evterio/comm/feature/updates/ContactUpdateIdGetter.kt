/*
 * Supplies each contact update's id as its key through a plain function object.
 */
package com.evterio.comm.feature.updates

internal class ContactUpdateIdGetter: (ContactUpdate) -> String {
    override fun invoke(update: ContactUpdate) = update.id
}
