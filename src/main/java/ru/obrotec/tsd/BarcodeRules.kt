/*
 * Normalizes scanned barcodes by stripping leading and trailing whitespace only.
 */
package ru.obrotec.tsd

object BarcodeRules {
    fun normalize(code: String): String = code.trim()
}
