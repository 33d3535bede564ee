/*
 * Keeps cloud settings in a string key-value store. The settings are the known organizations, a
 * generated installation id and device key, and for each organization a PIN, an availability flag
 * and a choice of file or cloud. Values for one organization sit under keys built from its
 * storageKey, and setting a PIN or a choice also registers the organization.
 */
package ru.obrotec.tsd

import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

class CloudState(private val storage: CloudStateStorage) {
    private fun key(org: OrganizationKey, suffix: String) = "org:${org.storageKey}:$suffix"

    fun knownOrganizations(): List<OrganizationKey> {
        val encoded = storage.get("organizations") ?: return emptyList()
        // Each item is split at its first ':'. An item without a ':' is dropped by runCatching, so
        // the rest of the list is still read.
        return encoded.split(';').filter(String::isNotEmpty).mapNotNull { item ->
            runCatching { val p = item.split(':', limit = 2); OrganizationKey(p[0], p[1]) }.getOrNull()
        }
    }

    /** At most 64 organizations are kept. */
    fun registerOrganization(org: OrganizationKey) {
        val known = knownOrganizations()
        if (org in known) return
        // A 65th new organization throws. An organization that is already known returns early
        // above, so repeats never count.
        require(known.size < 64)
        storage.put("organizations", (known + org).joinToString(";") { it.storageKey })
    }

    fun installationId(): String = storage.get("installation_id") ?: UUID.randomUUID().toString()
        .also { storage.put("installation_id", it) }

    /**
     * 32 random bytes become a 43-character URL-safe Base64 string. It is created on the first
     * call and then reused from storage.
     */
    fun deviceKey(): String {
        storage.get("device_key")?.let { return it }
        val bytes = ByteArray(32); SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).also {
            storage.put("device_key", it)
        }
    }

    fun pin(org: OrganizationKey): String? = storage.get(key(org, "pin"))
    fun setPin(org: OrganizationKey, pin: String) {
        // Anything other than exactly four digits throws before anything is stored.
        require(pin.matches(Regex("[0-9]{4}")))
        registerOrganization(org)
        storage.put(key(org, "pin"), pin)
    }

    fun cloudAvailable(org: OrganizationKey) = storage.get(key(org, "available")) == "true"
    fun updateAvailability(org: OrganizationKey, available: Boolean) =
        storage.put(key(org, "available"), available.toString())
    fun shouldOfferCloud(org: OrganizationKey) = cloudAvailable(org) && storage.get(key(org, "choice")) == null
    fun chooseFile(org: OrganizationKey) { registerOrganization(org); storage.put(key(org, "choice"), "file") }
    fun chooseCloud(org: OrganizationKey) { registerOrganization(org); storage.put(key(org, "choice"), "cloud") }
    fun selectedMode(org: OrganizationKey) = storage.get(key(org, "choice")) ?: "file"
    /**
     * Cloud is used only when it is available, the stored choice is cloud, and a PIN is set.
     */
    fun effectiveCloud(org: OrganizationKey) = cloudAvailable(org) && selectedMode(org) == "cloud" && pin(org) != null

    /** At most one automatic check per day. */
    fun shouldAutomaticCheck(today: LocalDate) = storage.get("last_automatic_check") != today.toString()
    fun markAutomaticAttempt(today: LocalDate) = storage.put("last_automatic_check", today.toString())
    fun markManualCheck(today: LocalDate) = Unit
}
