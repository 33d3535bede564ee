/*
 * Holds the check reply: latest version, optional APK link and organization access.
 */
package ru.obrotec.tsd

data class CheckResult(
    val latestVersion: String,
    val latestVersionCode: Int,
    val apkUrl: String?,
    val organizations: List<OrganizationAccess>,
)
