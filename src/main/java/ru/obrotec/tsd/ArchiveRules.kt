/*
 * Decides archive eligibility from ISO-8601 instant strings.
 */
package ru.obrotec.tsd

import java.time.Duration
import java.time.Instant

object ArchiveRules {
    fun eligible(firstTransferredAt: String?, now: String): Boolean {
        if (firstTransferredAt == null) return false
        // Exactly 120 hours after the first transfer already counts as eligible.
        return !Instant.parse(now).isBefore(Instant.parse(firstTransferredAt).plus(Duration.ofHours(120)))
    }
}
