/*
 * Lists the seven kinds a scan result can take.
 */
package ru.obrotec.tsd

enum class ScanKind { FOUND, ALREADY_FOUND, EXTRA, EXTRA_EXISTS, CHOOSE, QUANTITY, EMPTY }
