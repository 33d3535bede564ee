/*
 * Carries device, app version, per-organization statistics and optional pins for a version check.
 */
package ru.obrotec.tsd

data class CheckPayload(
    val installationId: String,
    val deviceModel: String,
    val appVersion: String,
    val appVersionCode: Int,
    val organizations: List<OrganizationStats>,
    val pins: Map<OrganizationKey, String> = emptyMap(),
)
