/*
 * Acts as the HTTP client for the cloud exchange server: it checks the app version and
 * organization access, registers the device, lists, claims and fetches documents, uploads result
 * batches, polls receipts and downloads update APKs. Every JSON call goes through request, which
 * adds the identity headers, reads at most 16 MiB, parses the reply and turns error codes into
 * user-facing UserProblem messages. Organization-scoped calls also carry INN, KPP, PIN and
 * installation headers, and these are validated before anything is sent. All traffic uses a copy
 * of the client with redirects and automatic retries disabled. APK downloads are written to a side
 * file, checked, synced and then moved into place.
 */
package ru.obrotec.tsd

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudGateway(
    private val base: String,
    private val mobileToken: String,
    private val deviceKey: String,
    private val client: OkHttpClient = ExchangeTransport.client()
) : VersionCheckGateway {
    /**
     * Construction fails fast: the base is run through ConnectionRules.base, and its result is
     * discarded, so any check it makes happens here. The token may not contain CR or LF, which
     * would break its header line, and the device key must be 43 to 128 characters from the
     * letters, digits, '_' and '-'.
     */
    init {
        ConnectionRules.base(base)
        require(mobileToken.isNotBlank() && mobileToken.none { it == '\r' || it == '\n' })
        require(deviceKey.matches(Regex("[A-Za-z0-9_-]{43,128}")))
    }
    // The synchronization transport has fixed redirect semantics. It is never governed by caller policy.
    private val transportClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Paths are appended with no separator and have no leading slash, so they form a valid URL
     * only if the value from ConnectionRules.base ends with one.
     */
    private fun target(path: String) = ConnectionRules.base(base) + path
    private fun request(path: String, body: String? = null, org: OrganizationKey? = null, pin: String? = null, installation: String? = null): JsonObject {
        val request = Request.Builder().url(target(path)).header("X-TSD-Mobile", mobileToken).header("X-TSD-Device-Key", deviceKey).header("Accept", "application/json")
        if (org != null) {
            // The PIN must be exactly four digits. The installation must already be a canonical
            // lowercase UUID, because fromString followed by toString lowercases it, so an
            // uppercase ID fails the comparison.
            require(pin != null && pin.matches(Regex("[0-9]{4}")))
            require(installation != null && UUID.fromString(installation).toString() == installation)
            request.header("X-TSD-Inn", org.inn).header("X-TSD-Kpp", org.kpp).header("X-TSD-Pin", pin).header("X-TSD-Installation", installation)
        }
        // Without a body the call is a GET. The register call passes "{}" so that it is sent as a
        // POST.
        if (body != null) request.post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
        transportClient.newCall(request.build()).execute().use { response ->
            val bytes = response.body?.byteStream()?.use { it.bounded(16 * 1024 * 1024) } ?: ByteArray(0)
            // Parse errors are swallowed here. A failed response falls back to the generic
            // message, and a successful response without valid JSON is rejected below.
            val payload = runCatching { Wire.objectOf(String(bytes, Charsets.UTF_8)) }.getOrNull()
            if (!response.isSuccessful) {
                // Only three server codes get a specific message. Any other code, a missing code
                // or a body that is not JSON gives the generic retry message.
                val message = payload?.get("code")?.asString?.let {
                    when (it) {
                        "device_unregistered" -> "Это устройство не зарегистрировано. Повторно подключите облачный обмен с PIN-кодом."
                        "pin_invalid" -> "PIN-код организации изменён или введён неверно. Получите актуальный PIN в бухгалтерии."
                        "cloud_unavailable" -> "Облачный обмен для этой организации сейчас недоступен. Работа с файлами сохранена."
                        else -> "Сервер сейчас недоступен для этого запроса. Повторите позже."
                    }
                } ?: "Сервер сейчас недоступен для этого запроса. Повторите позже."
                throw UserProblem(message)
            }
            return payload ?: throw UserProblem("Сервер вернул некорректный ответ. Повторите позже.")
        }
    }
    /**
     * The size check runs before each write, so a body of exactly max bytes passes. For example,
     * with 16 MiB minus 100 bytes already buffered, an 8192-byte read throws.
     */
    private fun InputStream.bounded(max: Int): ByteArray { val output = ByteArrayOutputStream(); val buffer = ByteArray(8192); while (true) { val read = read(buffer); if (read < 0) break; if (output.size() + read > max) throw UserProblem("Ответ сервера превышает допустимый размер."); output.write(buffer, 0, read) }; return output.toByteArray() }
    override fun check(payload: CheckPayload): CheckResult {
        // The app version code must be positive, and at most 64 organizations may be reported.
        require(payload.appVersionCode > 0 && payload.organizations.size <= 64)
        require(UUID.fromString(payload.installationId).toString() == payload.installationId)
        // linkedMapOf keeps the JSON keys in insertion order. A "pin" key is added only for
        // organizations that have an entry in payload.pins.
        val body = linkedMapOf("installation_id" to payload.installationId, "device_model" to payload.deviceModel, "app_version" to payload.appVersion, "app_version_code" to payload.appVersionCode, "organizations" to payload.organizations.map { stats -> linkedMapOf(
            "inn" to stats.organization.inn, "kpp" to stats.organization.kpp,
            "counters" to linkedMapOf("documents_imported_file" to stats.documentsImportedFile,
                "documents_imported_cloud" to stats.documentsImportedCloud, "documents_exported_file" to stats.documentsExportedFile,
                "documents_exported_cloud" to stats.documentsExportedCloud, "scans_file" to stats.scansFile, "scans_cloud" to stats.scansCloud),
        ).also { map -> payload.pins[stats.organization]?.let { map["pin"] = it } } })
        val response = request("api/v2/check", ResultCodec.gson.toJson(body))
        // apk_url and pin_valid may be absent or JSON null, and both then become null. The KPP is
        // read as optional text.
        return CheckResult(Wire.text(response, "latest_version"), response["latest_version_code"].asInt, response["apk_url"]?.takeUnless { it.isJsonNull }?.asString, response["organizations"].asJsonArray.map { item -> val value = item.asJsonObject; OrganizationAccess(OrganizationKey(Wire.text(value, "inn"), Wire.optionalText(value, "kpp")), value["cloud_available"].asBoolean, value["pin_valid"]?.takeUnless { it.isJsonNull }?.asBoolean) })
    }
    fun register(org: OrganizationKey, pin: String, installation: String) {
        // Registration counts only when "registered" is present and true. A false or missing value
        // raises UserProblem.
        if (!(request("api/v2/device/register", "{}", org, pin, installation)["registered"]?.asBoolean ?: false)) throw UserProblem("Сервер не подтвердил регистрацию устройства.")
    }
    fun documents(org: OrganizationKey, pin: String, installation: String): List<AvailableDocument> = request("api/v2/documents", org = org, pin = pin, installation = installation)["documents"].asJsonArray.map { item -> val value = item.asJsonObject; AvailableDocument(Wire.text(value, "document_id"), Wire.text(value, "document_revision"), Wire.text(value, "snapshot_hash"), Wire.text(value, "number"), Wire.text(value, "date"), Wire.text(value, "title"), value["line_count"].asInt, Wire.text(value, "status")) }
    fun download(summary: AvailableDocument, org: OrganizationKey, pin: String, installation: String): Pair<Document, Assignment> {
        // The ID is made canonical, and a non-UUID value throws before any request is sent.
        val id = UUID.fromString(summary.id).toString()
        // The claim must come before the bundle fetch, because the bundle's assignment is then
        // required to equal the claim that was just made.
        val claimed = request("api/v2/documents/$id/claim", ResultCodec.gson.toJson(mapOf("device_id" to installation)), org, pin, installation)
            .let(Wire::assignment)
        val bundle = request("api/v2/documents/$id", org = org, pin = pin, installation = installation)
        val assignment = bundle["assignment"].asJsonObject.let(Wire::assignment)
        val document = bundle["document"].asJsonObject.let(Wire::document)
        // The assignment must name this document and this installation as both device and
        // employee. A mismatch throws IllegalArgumentException, not UserProblem.
        require(claimed == assignment && assignment.documentId == id && assignment.deviceId == installation && assignment.employeeId == installation)
        // The fetched document must be the same revision and hash as the listed summary, have
        // source "fresh" and belong to the requested organization.
        require(document.id == id && document.revision == summary.revision && document.hash == summary.hash && document.source == "fresh" && document.organization == org.storageKey)
        require(document.organizationInn == org.inn && document.organizationKpp == org.kpp)
        return document to assignment
    }
    fun send(local: LocalDocument, org: OrganizationKey, pin: String, installation: String): Receipt {
        // Only gateway-transported documents can be sent. A missing batch payload throws
        // IllegalStateException before any network call.
        check(local.transport == "gateway")
        return request("api/v2/documents/${local.document.id}/results", checkNotNull(local.state.batchPayload), org, pin, installation).let(Wire::receipt)
    }
    /**
     * Parsing the batch as a UUID rejects malformed IDs and puts the path segment in canonical
     * form.
     */
    fun receipt(batch: String, org: OrganizationKey, pin: String, installation: String): Receipt = request("api/v2/result-batches/${UUID.fromString(batch)}", org = org, pin = pin, installation = installation).let(Wire::receipt)
    // Only same-origin HTTPS URLs under the APK path are accepted by this downloader.
    fun downloadApk(url: String, destination: File): File {
        val expected = URI(ConnectionRules.base(base))
        val actual = URI(url)
        require(actual.scheme == "https" && actual.host == expected.host && actual.port == expected.port && actual.userInfo == null && actual.query == null && actual.fragment == null && actual.rawPath.startsWith("/tsd/api/v2/apk/"))
        // Redirects are not followed, so a 3xx reply counts as unsuccessful and is rejected. Only
        // the mobile token is sent, without the device key.
        transportClient.newCall(Request.Builder().url(url).header("X-TSD-Mobile", mobileToken).build()).execute().use { response ->
            if (!response.isSuccessful) throw UserProblem("Не удалось скачать обновление. Повторите позже.")
            // Writing to a ".part" sibling in the same directory means the destination is touched
            // only by the final move.
            val temporary = File(destination.parentFile, "${destination.name}.part")
            try {
                response.body?.byteStream()?.use { input -> temporary.outputStream().use { output ->
                    var total = 0L; val buffer = ByteArray(8192); val head = ByteArray(2); var headCount = 0
                    // The download is capped at 100 MiB. The first two bytes are captured even
                    // when they arrive in separate reads.
                    while (true) { val read = input.read(buffer); if (read < 0) break; total += read; if (total > 100L * 1024 * 1024) throw UserProblem("Файл обновления слишком большой."); repeat(read) { index -> if (headCount < 2) head[headCount++] = buffer[index] }; output.write(buffer, 0, read) }
                    // "PK" is the ZIP signature that APK files begin with, and anything shorter
                    // than 4 bytes is rejected.
                    if (total < 4 || head[0] != 'P'.code.toByte() || head[1] != 'K'.code.toByte()) throw UserProblem("Сервер вернул неверный файл обновления.")
                    // The data is synced to disk before the file is renamed, so the rename does
                    // not expose unsynced content.
                    output.fdSyncCompat()
                } } ?: throw UserProblem("Файл обновления пуст.")
            } catch (error: Exception) { temporary.delete(); throw error }
            // An existing destination is replaced. A failed move is reported as a save error after
            // the temporary file is removed.
            try { Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING) } catch (error: Exception) { temporary.delete(); throw UserProblem("Не удалось сохранить обновление.") }
            return destination
        }
    }
    // Flushes the written bytes to disk when the stream is backed by a file descriptor.
    private fun OutputStream.fdSyncCompat() {
        if (this is FileOutputStream) fd.sync()
    }
}
