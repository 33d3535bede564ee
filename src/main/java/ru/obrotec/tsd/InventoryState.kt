/*
 * Holds the in-memory state of one inventory pass: planned lines matched by barcode, plus extra
 * barcodes outside the plan. scan normalizes a code and then reports an extra, asks the caller to
 * choose among several lines, or adds one to a line's quantity through confirm. freeze sets
 * batchId and batchPayload once. After that, the check in scan, addExtraExplicit, confirm and
 * removeExtra fails, so all edits must come before freezing. stats derives its counts from the
 * lines and extras.
 */
package ru.obrotec.tsd

import java.math.BigDecimal

class InventoryState(
    val lines: List<Line>,
    val extras: MutableList<Extra> = mutableListOf()
) {
    var batchId: String? = null
    var batchPayload: String? = null

    fun scan(
        code: String,
        time: String,
        chosen: String? = null
    ): ScanOutcome {
        check(batchId == null)
        val barcode = BarcodeRules.normalize(code)
        if (barcode.isEmpty()) return ScanOutcome(ScanKind.EMPTY)
        require(barcode.length <= 1024)
        val matches = lines.filter { barcode in it.barcodes }
        // An unknown barcode is only reported here. Only addExtraExplicit adds to extras.
        if (matches.isEmpty()) {
            val existing = extras.any { it.barcode == barcode }
            return ScanOutcome(if (existing) ScanKind.EXTRA_EXISTS else ScanKind.EXTRA)
        }
        // When several lines share the barcode, the caller is expected to call again with chosen
        // set to one of the returned ids.
        if (matches.size > 1 && chosen == null) {
            return ScanOutcome(ScanKind.CHOOSE, matches.map { it.id })
        }
        // single throws if chosen is not among the matches. Without chosen, exactly one match
        // remains at this point.
        val target = chosen?.let { id -> matches.single { it.id == id } } ?: matches.single()
        // Adds one with BigDecimal: "9" becomes 10, stripTrailingZeros gives 1E+1, and
        // toPlainString gives "10", which passes confirm's pattern. The line's existing comment is
        // kept.
        confirm(
            id = target.id,
            quantity = (BigDecimal(target.actualQuantity) + BigDecimal.ONE).stripTrailingZeros().toPlainString(),
            comment = target.comment,
            time = time
        )
        return ScanOutcome(ScanKind.FOUND, listOf(target.id))
    }

    fun addExtraExplicit(code: String, time: String): ScanOutcome {
        check(batchId == null)
        val barcode = BarcodeRules.normalize(code)
        require(barcode.isNotEmpty() && barcode.length <= 1024)
        require(lines.none { barcode in it.barcodes })
        if (extras.any { it.barcode == barcode }) return ScanOutcome(ScanKind.EXTRA_EXISTS)
        if (extras.size >= 10_000) {
            throw UserProblem("Достигнут предел 10000 лишних объектов. Данные сохранены; обратитесь к ответственному сотруднику.")
        }
        extras += Extra(barcode, time)
        return ScanOutcome(ScanKind.EXTRA)
    }

    fun stats(): InventoryStats {
        // For example, expected 2 with actual 3 counts as found and as excess. Expected 0 with
        // actual 1 counts as unplanned and as excess.
        val planned = lines.filter { (BigDecimal(it.expected) > BigDecimal.ZERO) }
        val found = planned.count { BigDecimal(it.actualQuantity) >= BigDecimal(it.expected) }
        val overPlanned = lines.count { BigDecimal(it.actualQuantity) > BigDecimal(it.expected) }
        return InventoryStats(
            found = found,
            remaining = planned.size - found,
            excess = overPlanned + extras.size,
            unplanned = lines.size - planned.size,
            planned = planned.size
        )
    }

    fun confirm(id: String, quantity: String, comment: String, time: String) {
        check(batchId == null)
        // Accepts 1 to 18 digits with an optional 1 to 6 decimals and no sign, so "0.5" passes
        // while "-1" and "1." fail.
        require(Regex("""[0-9]{1,18}(\.[0-9]{1,6})?""").matches(quantity))
        require(comment.length <= 4000)
        val line = lines.single { it.id == id }
        line.found = true
        line.actualQuantity = quantity
        line.comment = comment
        line.confirmedAt = time
    }

    fun freeze(id: String, payload: String) {
        // A second call is ignored, which keeps the first batch.
        if (batchId != null) return
        require(id.isNotBlank() && payload.isNotBlank())
        batchId = id
        batchPayload = payload
    }

    fun removeExtra(barcode: String, confirmed: Boolean): Extra {
        check(batchId == null)
        require(confirmed)
        val index = extras.indexOfFirst { it.barcode == barcode }
        require(index >= 0)
        return extras.removeAt(index).copy()
    }
}
