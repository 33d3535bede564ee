/*
 * Identifies an organization by INN and KPP, validating digit counts on construction.
 */
package ru.obrotec.tsd

data class OrganizationKey(
    val inn: String,
    val kpp: String
) {
    init {
        require(inn.matches(Regex("[0-9]{10}|[0-9]{12}")))
        // KPP may be empty, giving a storage key ending in a colon.
        require(kpp.isEmpty() || kpp.matches(Regex("[0-9]{9}")))
    }

    internal val storageKey: String
        get() = "$inn:$kpp"
}
