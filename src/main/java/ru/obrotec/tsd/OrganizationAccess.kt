/*
 * Pairs an organization with cloud availability and an optional PIN check result.
 */
package ru.obrotec.tsd

data class OrganizationAccess(
    val organization: OrganizationKey,
    val cloudAvailable: Boolean,
    val pinValid: Boolean? = null
)
