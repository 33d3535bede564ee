/*
 * Contract for sending a CheckPayload and getting a CheckResult back directly.
 */
package ru.obrotec.tsd

interface VersionCheckGateway {
    fun check(payload: CheckPayload): CheckResult
}
