/*
 * Merges a local customer row with an optional matching row into one row stored under the
 * normalized phone, and reports the local row's original phone for deletion. When another row
 * exists, the later lastSeen is kept, the name comes from the newer row when it is not blank, and
 * the source always comes from the other row.
 */
package com.quabevel.bingwanext.data.customer

import customer.phone.PhoneNormalizer

object CustomerMerger {

    data class Row(
        val phone: String,
        val name: String?,
        val lastSeen: Long,
        val source: String
    )

    data class Outcome(
        val keep: Row,
        val deletePhone: String
    )

    fun merge(local: Row, other: Row?): Outcome {
        // A phone that cannot be normalized is kept as it is
        val localCanonical = PhoneNormalizer.normalize(local.phone)
            ?: return Outcome(keep = local, deletePhone = local.phone)
        if (other == null) {
            return Outcome(
                keep = local.copy(phone = localCanonical),
                deletePhone = local.phone
            )
        }

        /**
         * On a tie the other row wins. For example, local lastSeen 200 and other 100 makes local
         * the winner; if local's name is blank, other's name is used instead, and local's name is
         * used only when both are blank.
         */
        val winner = if (local.lastSeen > other.lastSeen) local else other
        val newerSeen = maxOf(local.lastSeen, other.lastSeen)
        val name = when {
            !winner.name.isNullOrBlank() -> winner.name
            !other.name.isNullOrBlank() -> other.name
            else -> local.name
        }
        return Outcome(
            keep = Row(
                phone = localCanonical,
                name = name,
                lastSeen = newerSeen,
                source = other.source
            ),
            deletePhone = local.phone
        )
    }
}
