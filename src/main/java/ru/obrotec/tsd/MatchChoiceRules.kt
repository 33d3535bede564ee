/*
 * Builds the text shown for each candidate line when picking a match, and decides which line
 * starts selected; an os line with no inventory number is described by its code or asset id
 * instead.
 */
package ru.obrotec.tsd

object MatchChoiceRules {
    /**
     * Any os line lacking inventory forces null; otherwise the first id is used, so an empty list
     * throws.
     */
    fun initial(lines: List<Line>): String? =
        if (lines.any { it.itemKind == "os" && it.inventory.isEmpty() }) null else lines.first().id

    fun description(line: Line, index: Int): String =
        if (line.itemKind == "os" && line.inventory.isEmpty()) {
            val code = line.cardFields["ОС_Код"]?.takeIf(String::isNotBlank)
            val identity = code?.let { "Код ОС: $it" } ?: "Объект: ${line.assetId.takeLast(8)}"
            val rowText = line.cardFields["СтрокаОписи"]
            val parsed = rowText?.toIntOrNull()
            // A positive parsed row wins; blank, "0" or non-numeric text at index 2 yields row 3.
            val documentRow = if (parsed != null && parsed > 0) parsed else index + 1
            "$identity · строка описи $documentRow"
        } else {
            "Инв. № ${line.inventory}"
        }
}
