/*
 * Holds one inventory item line, whose identity fields are fixed at construction while the found
 * flag, counted quantity, confirmation time and comment stay mutable.
 */
package ru.obrotec.tsd

data class Line(
    val id: String,
    val name: String,
    val inventory: String,
    val barcodes: List<String>,
    val expected: String,
    var found: Boolean = false,
    var actualQuantity: String = "0",
    var confirmedAt: String? = null,
    var comment: String = "",
    val assetId: String = "",
    val inventoryNumberId: String = "",
    val itemKind: String = "os",
    val cardFields: Map<String, String> = emptyMap()
)
