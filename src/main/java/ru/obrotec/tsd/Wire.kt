/*
 * Turns JSON objects into Assignment, Document and Receipt values and rejects anything outside the
 * accepted shape. objectOf parses the raw text. The text, optionalText, optionalString and
 * stringMap helpers read single fields, and the document, assignment and receipt builders combine
 * them. A rejected value surfaces as an exception from require, checkNotNull or the java.time and
 * UUID parsers, so callers get either a complete value or an exception.
 */
package ru.obrotec.tsd

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

object Wire {
    fun objectOf(raw: String) = JsonParser.parseString(raw).asJsonObject
    /**
     * This is a required field. A missing key fails checkNotNull, and a non-string or blank value
     * fails require.
     */
    fun text(obj: JsonObject, key: String): String = checkNotNull(obj.get(key)).also {
        require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
    }.asString.also { require(it.isNotBlank()) }

    fun assignment(obj: JsonObject) = Assignment(text(obj, "assignment_id"), text(obj, "document_id"), text(obj, "employee_id"), text(obj, "device_id"))
    /**
     * A missing or JSON-null key becomes "". Any other value is read with asString and its type is
     * not checked.
     */
    fun optionalText(obj: JsonObject, key: String) = obj.get(key).takeIf { it != null && !it.isJsonNull }?.asString ?: ""
    /**
     * Works like optionalText, but a value that is present must be a JSON string.
     */
    private fun optionalString(obj: JsonObject, key: String) = obj.get(key).takeIf { it != null && !it.isJsonNull }?.let {
        require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
        it.asString
    } ?: ""
    /**
     * An absent or null map reads as empty. Each name must be non-blank and at most 80 characters,
     * each value a string of at most 4,000 characters, and the map may hold at most 128 entries.
     */
    fun stringMap(obj: JsonObject, key: String): Map<String, String> {
        val element = obj.get(key)
        if (element == null || element.isJsonNull) return emptyMap()
        val source = element.asJsonObject
        val result = mutableMapOf<String, String>()
        for ((name, value) in source.entrySet()) {
            require(
                name.isNotBlank() && name.length <= 80 &&
                    value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString.length <= 4_000,
            )
            result[name] = value.asString
        }
        require(result.size <= 128)
        return result
    }

    fun document(obj: JsonObject): Document {
        val schemaVersion = obj.get("schema_version").asInt
        // Only schema versions 1 and 2 are accepted, and the version decides which inventory
        // fields are required below.
        require(schemaVersion == 1 || schemaVersion == 2)
        // Each line becomes a Line. Line ids must be unique, and a document may have at most
        // 10,000 lines.
        val lines = obj.get("lines").asJsonArray.map { raw ->
            val line = raw.asJsonObject
            // A line may have up to 32 barcodes. Each is normalized first and must then be 1 to
            // 1024 characters long.
            val barcodes = line.get("barcodes").asJsonArray.map {
                require(it.isJsonPrimitive && it.asJsonPrimitive.isString)
                BarcodeRules.normalize(it.asString).also { value -> require(value.isNotEmpty() && value.length <= 1024) }
            }.also { require(it.size <= 32) }
            // The quantity must be a plain decimal string: "12.5" passes, while "-1", "1e3" and a
            // seventh decimal place fail.
            val expectedQuantity = text(line, "expected_quantity").also { require(Regex("[0-9]{1,18}(\\.[0-9]{1,6})?").matches(it)) }
            val itemKind = optionalText(line, "item_kind").ifEmpty { "os" }.also { require(it == "os" || it == "mz") }
            // Both inventory fields follow the same rule. On "mz" lines they are optional and
            // untyped, in schema 2 they may be empty but must be strings, and on schema 1 "os"
            // lines they must be non-blank.
            val inventory = when {
                itemKind == "mz" -> optionalText(line, "inventory_number")
                schemaVersion == 2 -> optionalString(line, "inventory_number")
                else -> text(line, "inventory_number")
            }
            val inventoryId = when {
                itemKind == "mz" -> optionalText(line, "inventory_number_id")
                schemaVersion == 2 -> optionalString(line, "inventory_number_id")
                else -> text(line, "inventory_number_id")
            }
            // An "os" line either has a full inventory identity or, in schema 2, is identified by barcodes alone.
            if (itemKind == "os") {
                // For example, a schema 2 line with no inventory fields and two barcodes passes,
                // but a line with only one of the two fields fails.
                if (inventory.isNotEmpty() || inventoryId.isNotEmpty()) {
                    require(inventory.isNotBlank() && inventoryId.isNotBlank())
                } else {
                    require(schemaVersion == 2 && barcodes.isNotEmpty())
                }
            }
            Line(
                text(line, "line_id"),
                text(line, "name"),
                inventory,
                barcodes,
                expectedQuantity,
                assetId = text(line, "asset_id"),
                inventoryNumberId = inventoryId,
                itemKind = itemKind,
                cardFields = stringMap(line, "card_fields"),
            )
        }.also { require(it.map(Line::id).distinct().size == it.size && it.size <= 10_000) }
        // Every kept line has an empty inventoryNumberId, so this in effect requires distinct
        // asset ids among schema 2 "os" lines that have only barcodes. The list itself is
        // discarded.
        lines
            .filter { schemaVersion == 2 && it.itemKind == "os" && it.inventory.isEmpty() && it.inventoryNumberId.isEmpty() }
            .map { Pair(it.assetId, it.inventoryNumberId) }
            .also { require(it.distinct().size == it.size) }
        // The UUID and date parsers only reject malformed input, and the original strings are what
        // get stored.
        val documentId = text(obj, "document_id").also { UUID.fromString(it) }
        val date = text(obj, "date").also { LocalDate.parse(it) }
        val organizationInn = optionalText(obj, "organization_inn")
        val organizationKpp = optionalText(obj, "organization_kpp")
        // A schema 2 document must carry an INN and a non-blank document_type.
        require(schemaVersion != 2 || (organizationInn.isNotEmpty() && optionalText(obj, "document_type").isNotBlank()))
        if (organizationInn.isNotEmpty()) OrganizationKey(organizationInn, organizationKpp)
        // originTransport is "cloud" exactly when an INN is present.
        return Document(
            documentId,
            text(obj, "document_revision"),
            text(obj, "snapshot_hash"),
            text(obj, "number"),
            date,
            text(obj, "title"),
            text(obj, "source_id"),
            text(obj, "organization_id"),
            lines,
            organizationInn = organizationInn,
            organizationKpp = organizationKpp,
            documentType = optionalText(obj, "document_type"),
            headerFields = stringMap(obj, "header_fields"),
            originTransport = if (organizationInn.isEmpty()) "file" else "cloud",
        )
    }

    /**
     * A receipt is either gateway_received with no applied_at, or bgu_applied with a non-blank
     * applied_at that parses as an Instant. A JSON-null applied_at counts as absent, and
     * timestamps are kept as strings.
     */
    fun receipt(obj: JsonObject): Receipt {
        val status = text(obj, "status"); require(status == "gateway_received" || status == "bgu_applied")
        val receivedAt = text(obj, "received_at"); Instant.parse(receivedAt)
        val appliedAt = obj.get("applied_at")?.takeIf { !it.isJsonNull }?.let { text(obj, "applied_at").also { value -> Instant.parse(value) } }
        require((status == "bgu_applied") == (appliedAt != null))
        return Receipt(text(obj, "batch_id"), text(obj, "document_id"), status, receivedAt, appliedAt)
    }
}
