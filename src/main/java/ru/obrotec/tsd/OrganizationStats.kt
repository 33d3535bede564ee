/*
 * Holds per-organization counts of imported and exported documents and scans, each split by file
 * and cloud.
 */
package ru.obrotec.tsd

data class OrganizationStats(
    val organization: OrganizationKey,
    val documentsImportedFile: Int,
    val documentsImportedCloud: Int,
    val documentsExportedFile: Int,
    val documentsExportedCloud: Int,
    val scansFile: Int,
    val scansCloud: Int
)
