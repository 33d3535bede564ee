/*
 * Exercises the HTTP contract of CloudGateway against a MockWebServer through a client that trusts
 * the test certificate. The tests check request paths, the X-TSD- headers, the JSON bodies and the
 * parsed answers for register, list, download, send and receipt. They also check which server
 * answers become which Russian texts in UserProblem. Further tests cover the revision check on
 * download, and the origin, path, scheme and content checks on APK updates. The last test uses an
 * in-memory storage to check CloudState's PIN rule.
 */
package ru.obrotec.tsd

import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class CloudGatewayTest {
    private val org = OrganizationKey("7701234567", "770101001")
    private val pin = "1234"
    private val inst = "0b7e3f5a-1c2d-4e5f-8a9b-0c1d2e3f4a5b"
    private val key = "k".repeat(43)
    private val doc = Fixtures.document()
    /**
     * The installation id serves as both the employee and the device id, so the assignment JSON
     * and the claim body can be checked against one value.
     */
    private val assignment = Assignment("9f1e2d3c-4b5a-4697-8877-665544332211", doc.id, inst, inst)
    private val assignmentJson = mapOf("assignment_id" to assignment.id, "document_id" to doc.id, "employee_id" to inst, "device_id" to inst)
    /**
     * The listed document at revision "r1" with hash "h1"; download is checked against these
     * listed values.
     */
    private val summary = AvailableDocument(doc.id, "r1", "h1", "42", doc.date, doc.title, 3, "assigned")
    private val server = MockWebServer()
    private lateinit var cloud: CloudGateway

    @Before fun start() {
        val client = Fixtures.httpsClient(server)
        server.start()
        cloud = CloudGateway("https://localhost:${server.port}/", "mob", key, client)
    }

    @After fun stop() = server.shutdown()

    private fun json(value: Any) = MockResponse().setBody(ResultCodec.gson.toJson(value))
    /**
     * Runs the block, requires a UserProblem, and returns only its user-facing text.
     */
    private fun problem(block: () -> Unit) = assertThrows(UserProblem::class.java, block).text

    @Test
    fun registerListDownloadSendAndReceipt() {
        server.enqueue(json(mapOf("registered" to true)))
        cloud.register(org, pin, inst)
        val register = server.takeRequest()
        assertEquals("POST /api/v2/device/register", "${register.method} ${register.path}")
        // Every call carries the mobile name, device key, INN, KPP, PIN and installation id as
        // X-TSD- headers, in this order of checking.
        assertEquals(listOf("mob", key, "7701234567", "770101001", pin, inst),
            listOf("Mobile", "Device-Key", "Inn", "Kpp", "Pin", "Installation").map { register.getHeader("X-TSD-$it") })
        server.enqueue(json(mapOf("documents" to listOf(mapOf("document_id" to doc.id, "document_revision" to "r1", "snapshot_hash" to "h1",
            "number" to "42", "date" to doc.date, "title" to doc.title, "line_count" to 3, "status" to "assigned")))))
        assertEquals(listOf(summary), cloud.documents(org, pin, inst))
        // download consumes two queued answers: the claim gets the bare assignment, then the
        // document fetch gets the assignment together with the wire document.
        server.enqueue(json(assignmentJson))
        server.enqueue(json(mapOf("assignment" to assignmentJson, "document" to Fixtures.wire(doc, 2))))
        assertEquals(doc.copy(originTransport = "cloud") to assignment, cloud.download(summary, org, pin, inst))
        // This discards the documents-list request, so the next two taken are the claim POST and
        // the document GET, in that order.
        server.takeRequest()
        val claim = server.takeRequest()
        assertEquals("/api/v2/documents/${doc.id}/claim {\"device_id\":\"$inst\"}", "${claim.path} ${claim.body.readUtf8()}")
        assertEquals("/api/v2/documents/${doc.id}", server.takeRequest().path)

        val batch = "3c2b1a09-8f7e-4d6c-9b5a-4f3e2d1c0b0a"
        // Freezing stores the payload that ResultCodec builds for this batch; send must post
        // exactly that string, as checked below.
        val state = InventoryState(doc.lines).apply { freeze(batch, ResultCodec.payload(doc, assignment, this, batch)) }
        val receipt = mapOf("batch_id" to batch, "document_id" to doc.id, "status" to "gateway_received", "received_at" to "2026-12-02T10:00:00Z")
        server.enqueue(json(receipt))
        val received = cloud.send(LocalDocument(doc, assignment, state, "cloud", "sending", null), org, pin, inst)
        assertEquals(Receipt(batch, doc.id, "gateway_received", "2026-12-02T10:00:00Z", null), received)
        val sent = server.takeRequest()
        assertEquals("/api/v2/documents/${doc.id}/results", sent.path)
        assertEquals(pin, sent.getHeader("X-TSD-Pin"))
        assertEquals(state.batchPayload, sent.body.readUtf8())
        // Merging the maps overrides status and adds applied_at, which stands for a later receipt
        // on the same batch.
        server.enqueue(json(receipt + mapOf("status" to "bgu_applied", "applied_at" to "2026-12-02T11:00:00Z")))
        assertEquals("bgu_applied", cloud.receipt(batch, org, pin, inst).status)
        assertEquals("/api/v2/result-batches/$batch", server.takeRequest().path)
    }

    @Test
    fun refusalsAnswerWithRussianTexts() {
        val generic = "Сервер сейчас недоступен для этого запроса. Повторите позже."
        // Builds a 403 answer whose JSON code picks the refusal text.
        fun code(value: String) = MockResponse().setResponseCode(403).setBody("{\"code\":\"$value\"}")
        listOf(
            code("pin_invalid") to "PIN-код организации изменён или введён неверно. Получите актуальный PIN в бухгалтерии.",
            code("device_unregistered") to "Это устройство не зарегистрировано. Повторно подключите облачный обмен с PIN-кодом.",
            code("cloud_unavailable") to "Облачный обмен для этой организации сейчас недоступен. Работа с файлами сохранена.",
            code("rate_limited") to generic,
            MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>") to generic,
            MockResponse().setBody("<html>OK</html>") to "Сервер вернул некорректный ответ. Повторите позже.",
            json(mapOf("registered" to false)) to "Сервер не подтвердил регистрацию устройства.",
        ).forEach { (response, text) ->
            server.enqueue(response)
            assertEquals(text, problem { cloud.register(org, pin, inst) })
        }
    }

    @Test
    fun downloadRefusesADocumentOtherThanTheListedRevision() {
        server.enqueue(json(assignmentJson))
        // The document comes back at "r2" while the summary lists "r1", so download refuses it
        // with IllegalArgumentException.
        server.enqueue(json(mapOf("assignment" to assignmentJson, "document" to Fixtures.wire(doc.copy(revision = "r2"), 2))))
        assertThrows(IllegalArgumentException::class.java) { cloud.download(summary, org, pin, inst) }
    }

    @Test
    fun updateIsTakenOnlyFromTheSameOriginAndMustBeAnApk() {
        val dir = Files.createTempDirectory("apk").toFile()
        val target = File(dir, "update.apk")
        val url = "https://localhost:${server.port}/tsd/api/v2/apk/app-2.apk"
        // The three variants change only the host, the path prefix or the scheme to http; each
        // must be refused before any request is made.
        listOf(url.replace("localhost", "example.com"), url.replace("/tsd/api/v2/apk/", "/files/"), url.replace("https", "http")).forEach {
            assertThrows(it, IllegalArgumentException::class.java) { cloud.downloadApk(it, target) }
        }
        assertEquals(0, server.requestCount)
        // A body starting with the bytes PK 03 04 is accepted and written to target, while the
        // HTML body below is refused.
        server.enqueue(MockResponse().setBody("PK\u0003\u0004apk"))
        assertEquals("PK\u0003\u0004apk", cloud.downloadApk(url, target).readText())
        server.enqueue(MockResponse().setBody("<html>not an apk</html>"))
        assertEquals("Сервер вернул неверный файл обновления.", problem { cloud.downloadApk(url, target) })
        // After the refusal, target still holds the first download and the directory holds only
        // update.apk, with no leftover partial file.
        assertEquals("a refused file keeps the earlier one and leaves no part", listOf("PK\u0003\u0004apk", "update.apk"),
            listOf(target.readText()) + dir.list()!!)
    }

    @Test
    fun setPinKeepsOnlyAFourDigitPin() {
        // A plain map backs CloudState here, so no Android context is needed.
        val state = CloudState(object : CloudStateStorage {
            val map = HashMap<String, String>()
            override fun get(key: String) = map[key]
            override fun put(key: String, value: String) { map[key] = value }
        })
        // Too short, too long, a non-digit and a leading space are all rejected, and none of them
        // gets stored.
        listOf("123", "12345", "12a4", " 1234").forEach { assertThrows(it, IllegalArgumentException::class.java) { state.setPin(org, it) } }
        assertEquals(null, state.pin(org))
        // "0420" is kept as a string with its leading zero, and storing it makes org a known
        // organization.
        state.setPin(org, "0420")
        assertEquals("0420", state.pin(org))
        assertEquals(listOf(org), state.knownOrganizations())
    }
}
