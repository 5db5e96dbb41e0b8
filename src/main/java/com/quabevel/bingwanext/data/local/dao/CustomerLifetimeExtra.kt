/*
 * Holds lifetime purchase figures per phone and builds them from ParsedMessageDao's lifetime rows.
 * byPhone expands each requested phone into its normalized and local forms and queries all of them
 * at once. It then renormalizes the phone of each returned row and merges rows that land on the
 * same number, so a customer stored under two formats yields one entry.
 */
package com.quabevel.bingwanext.data.local.dao

import customer.phone.PhoneNormalizer

/**
 * Lifetime purchase statistics for one phone number.
 */
data class CustomerLifetimeExtra(
    val phone: String,
    val firstPurchase: Long,
    val lastPurchase: Long,
    val totalPurchases: Int,
    val successfulPurchases: Int,
    val totalSpentCents: Long
) {
    companion object {
        /** Each phone's statistics from its sales, keyed by its normalized form. */
        suspend fun byPhone(dao: ParsedMessageDao, phones: List<String>): Map<String, CustomerLifetimeExtra> {
            // Each phone yields up to two lookup keys: its normalized form and that form's local
            // form. A phone that normalizes to null adds none, and distinct drops repeated keys
            // across inputs.
            val lookupPhones = phones
                .flatMap { listOfNotNull(
                    PhoneNormalizer.normalize(it),
                    PhoneNormalizer.normalize(it)?.let { normalized ->
                        PhoneNormalizer.toLocalForm(normalized)
                    }
                ) }
                .distinct()

            // Merge lifetime extras whose phones normalize to the same number.
            return if (lookupPhones.isEmpty()) {
                // Skips the database call when no input normalized, so the result is an empty map.
                emptyMap()
            } else {
                // Returned rows whose phone fails to normalize are dropped. Merging keeps the
                // earliest firstPurchase and the latest lastPurchase and sums the counts and
                // cents. For example, rows with 3 and 2 purchases become one with 5.
                dao
                    .getSyncLifetimeExtras(lookupPhones)
                    .mapNotNull { extra ->
                        PhoneNormalizer.normalize(extra.phone)?.let { extra.copy(phone = it) }
                    }
                    .groupBy { it.phone }
                    .mapValues { (_, extras) ->
                        extras.reduce { acc, extra ->
                            acc.copy(
                                firstPurchase = minOf(acc.firstPurchase, extra.firstPurchase),
                                lastPurchase = maxOf(acc.lastPurchase, extra.lastPurchase),
                                totalPurchases = acc.totalPurchases + extra.totalPurchases,
                                successfulPurchases = acc.successfulPurchases + extra.successfulPurchases,
                                totalSpentCents = acc.totalSpentCents + extra.totalSpentCents
                            )
                        }
                    }
            }
        }
    }
}
