/*
 * Talks to the exchange server in JSON and checks every answer against the device id and the
 * loaded config before passing it on. Every call goes through request, which joins base and path
 * and parses the reply. config comes first, since download compares the claimed document and
 * assignment with its employee, source and organization ids. send posts a prepared batch payload,
 * and receipt fetches a batch by id.
 */
package ru.obrotec.tsd

import com.google.gson.JsonObject
import java.util.UUID

class Gateway(private val base: String, private val token: String) {
    init {
        ConnectionRules.base(base)
        require(token.isNotBlank() && '\n' !in token && '\r' !in token)
    }

    private val transport = ExchangeTransport(ExchangeTransport.client())

    private fun request(path: String, body: String? = null): JsonObject =
        Wire.objectOf(transport.request("$base$path", token, body))

    fun config(device: String): JsonObject {
        val config = request("api/v1/config")
        require(config["schema_version"].asInt == 1)
        if (Wire.text(config, "device_id") != device) {
            throw UserProblem("Этот доступ привязан к другой установке. Сообщите ответственному идентификатор этого телефона.")
        }
        // These values are thrown away, so the calls serve only whatever checks Wire.text makes on
        // the fields.
        Wire.text(config, "employee_id"); Wire.text(config, "source_id")
        Wire.text(config, "organization_id")
        // The upper bound is 3 × 1024 × 1024 = 3,145,728 bytes.
        require(config["max_result_bytes"].asInt in 1..(3 * 1024 * 1024))
        return config
    }

    fun documents(): List<AvailableDocument> =
        request("api/v1/documents")["documents"].asJsonArray.map {
            val source = it.asJsonObject
            val id = Wire.text(source, "document_id")
            // Parsing throws on a non-UUID id, so such an id never reaches a URL path in download.
            UUID.fromString(id)
            AvailableDocument(
                id, Wire.text(source, "document_revision"), Wire.text(source, "snapshot_hash"),
                Wire.text(source, "number"), Wire.text(source, "date"), Wire.text(source, "title"),
                source["line_count"].asInt, Wire.text(source, "status"),
            )
        }

    fun download(summary: AvailableDocument, device: String, config: JsonObject): Pair<Document, Assignment> {
        val claim = Wire.assignment(request("api/v1/documents/${summary.id}/claim", ResultCodec.gson.toJson(mapOf("device_id" to device))))
        val body = request("api/v1/documents/${summary.id}")
        val assignment = Wire.assignment(body["assignment"].asJsonObject)
        val document = Wire.document(body["document"].asJsonObject)
        // The claim reply and the later fetch must describe the same assignment, and both must be
        // tied to the listed document.
        require(claim == assignment && document.id == summary.id && assignment.documentId == summary.id)
        require(document.revision == summary.revision && document.hash == summary.hash)
        require(assignment.deviceId == device && assignment.employeeId == Wire.text(config, "employee_id"))
        require(document.source == Wire.text(config, "source_id") && document.organization == Wire.text(config, "organization_id"))
        return document to assignment
    }

    fun send(local: LocalDocument): Receipt {
        check(local.transport == "gateway")
        return Wire.receipt(request("api/v1/documents/${local.document.id}/results", checkNotNull(local.state.batchPayload)))
    }

    fun receipt(batch: String): Receipt {
        UUID.fromString(batch)
        return Wire.receipt(request("api/v1/result-batches/$batch"))
    }
}
