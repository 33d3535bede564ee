/*
 * Pairs a scan kind with its line ids, which are empty by default.
 */
package ru.obrotec.tsd

data class ScanOutcome(val kind: ScanKind, val lineIds: List<String> = emptyList())
