/*
 * Runs the cloud version check by merging local statistics with known organizations, attaching
 * stored pins, sending the payload through the gateway and saving each returned organization's
 * availability in the shared state. Automatic checks on open run only when the state allows them
 * for that date and return null on any exception, while manual checks let exceptions propagate.
 */
package ru.obrotec.tsd

import java.time.LocalDate

class CloudCheckService(
    private val state: CloudState,
    private val gateway: VersionCheckGateway,
    private val statistics: () -> List<OrganizationStats>,
    private val deviceModel: () -> String,
    private val appVersion: String,
    private val appVersionCode: Int,
) {
    private fun perform(): CheckResult {
        // LinkedHashMap keeps report order, and a later entry for the same organization replaces
        // an earlier one.
        val stats = LinkedHashMap<OrganizationKey, OrganizationStats>()
        statistics().forEach { stats[it.organization] = it }
        // Known organizations without local statistics are reported with zero counters.
        state.knownOrganizations().forEach {
            stats.putIfAbsent(it, OrganizationStats(it, 0, 0, 0, 0, 0, 0))
        }
        // Organizations without a stored pin are left out of the map.
        val pins = state.knownOrganizations().mapNotNull { key -> state.pin(key)?.let { key to it } }.toMap()
        val result = gateway.check(
            CheckPayload(
                installationId = state.installationId(),
                deviceModel = deviceModel(),
                appVersion = appVersion,
                appVersionCode = appVersionCode,
                organizations = stats.values.toList(),
                pins = pins,
            ),
        )
        result.organizations.forEach { state.updateAvailability(it.organization, it.cloudAvailable) }
        return result
    }

    fun onOpen(today: LocalDate): CheckResult? {
        if (!state.shouldAutomaticCheck(today)) return null
        // Marked before the request, so a failing check still counts as an attempt.
        state.markAutomaticAttempt(today)
        return try {
            perform()
        } catch (_: Exception) {
            null
        }
    }

    fun manually(): CheckResult = perform()
}
