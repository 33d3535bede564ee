/*
 * Runs the gateway client against an HTTPS mock server: config, the document list, download with
 * its claim, sending results and reading receipts, then the store statuses those replies lead to.
 * It also checks the user texts of refusals and the one-send rule of ManualSendGate. start serves
 * a new localhost certificate and points the JVM trust-store properties at a temp file that holds
 * it, and stop shuts the server and restores those properties. Each reply is enqueued before its
 * call and requests are taken in order, so each takeRequest lines up with one request.
 */
package ru.obrotec.tsd

import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obrotec.tsd.Fixtures.DEVICE
import ru.obrotec.tsd.Fixtures.io

@RunWith(RobolectricTestRunner::class)
class GatewayTest {
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val keys = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    /**
     * These are read when the object is built, before start changes them, so stop can restore the
     * earlier values or clear ones that were unset.
     */
    private val saved = keys.associateWith { System.getProperty(it) }
    private lateinit var base: String
    private lateinit var gateway: Gateway
    // No INN: a plain API v1 document, read back with the default origin.
    private val doc = Fixtures.document().copy(organizationInn = "", organizationKpp = "")
    private val assignment = Fixtures.assignment(doc)
    private val assignmentJson = mapOf("assignment_id" to assignment.id, "document_id" to doc.id, "employee_id" to "E1", "device_id" to DEVICE)
    /**
     * This config is bound to DEVICE; the refusal test replaces only device_id.
     */
    private val config = mapOf("schema_version" to 1, "device_id" to DEVICE, "employee_id" to "E1", "source_id" to "fresh", "organization_id" to doc.organization, "max_result_bytes" to 2097152)

    @Before fun start() {
        // false means the server does not act as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.start()
        // The JVM trusts the test root through its trust-store settings, as a configured run would.
        val store = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        // load(null, null) creates an empty key store before the certificate is added.
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("test", cert.certificate) }
        store.outputStream().use { ks.store(it, "secret".toCharArray()) }
        // Property names and values are paired by position: path, password, type.
        keys.zip(listOf(store.path, "secret", "PKCS12")).forEach { (k, v) -> System.setProperty(k, v) }
        base = "https://localhost:${server.port}/"
        gateway = Gateway(base, "tok")
    }

    @After fun stop() {
        server.shutdown()
        // A null saved value means the property was unset before, so it is cleared.
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    private fun json(value: Any) = MockResponse().setBody(ResultCodec.gson.toJson(value))
    /**
     * applied_at is given only for bgu_applied and is null for other statuses.
     */
    private fun receipt(batch: String, status: String) = json(mapOf("batch_id" to batch, "document_id" to doc.id, "status" to status,
        "received_at" to "2026-12-02T10:00:00Z", "applied_at" to "2026-12-02T11:00:00Z".takeIf { status == "bgu_applied" }))
    private fun status(store: InventoryStore) = io { store.load(doc.id).status }
    /**
     * Importing and then preparing gives the state the frozen batch id and payload that send
     * posts.
     */
    private fun prepared() = Fixtures.store().also { io { it.importDocument(doc, assignment, base); it.prepare(doc.id) } }

    @Test
    fun downloadSendAndReceiptsThroughTheStore() {
        server.enqueue(json(config))
        val cfg = gateway.config(DEVICE)
        // The token passed to Gateway is sent as a Bearer header.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        server.enqueue(json(mapOf("documents" to listOf(mapOf("document_id" to doc.id, "document_revision" to "r1", "snapshot_hash" to "h1",
            "number" to "42", "date" to doc.date, "title" to doc.title, "line_count" to 3, "status" to "assigned")))))
        val listed = gateway.documents().single()
        assertEquals(AvailableDocument(doc.id, "r1", "h1", "42", doc.date, doc.title, 3, "assigned"), listed)
        server.enqueue(json(assignmentJson))
        server.enqueue(json(mapOf("assignment" to assignmentJson, "document" to Fixtures.wire(doc, 1))))
        assertEquals(doc to assignment, gateway.download(listed, DEVICE, cfg))
        // This takes the request from documents(), which was not taken earlier, so the next two
        // are the claim and the document fetch.
        server.takeRequest()
        val claim = server.takeRequest()
        // The claim posts the device id as a JSON body to the document's claim path.
        assertEquals("POST /api/v1/documents/${doc.id}/claim {\"device_id\":\"$DEVICE\"}", "${claim.method} ${claim.path} ${claim.body.readUtf8()}")
        assertEquals("/api/v1/documents/${doc.id}", server.takeRequest().path)

        val store = prepared()
        val state = io { store.load(doc.id) }.state
        // prepare is expected to have assigned a batch id; !! fails the test if it did not.
        val batch = state.batchId!!
        assertTrue(ManualSendGate().start(true))
        io { store.markSending(doc.id) }
        server.enqueue(receipt(batch, "gateway_received"))
        val received = gateway.send(io { store.load(doc.id) })
        val sent = server.takeRequest()
        assertEquals("/api/v1/documents/${doc.id}/results", sent.path)
        // Comparing the sent body with the stored payload shows that send posts the frozen batch
        // unchanged.
        assertEquals("the frozen batch is posted as is", state.batchPayload, sent.body.readUtf8())
        io { store.receipt(doc.id, received) }
        assertEquals("gateway_received", status(store))
        server.enqueue(receipt(batch, "bgu_applied"))
        val applied = gateway.receipt(batch)
        assertEquals("/api/v1/result-batches/$batch", server.takeRequest().path)
        // A late gateway_received must not lower bgu_applied.
        io { store.receipt(doc.id, applied); store.receipt(doc.id, received) }
        assertEquals("bgu_applied", status(store))
    }

    @Test
    fun refusalsCarryTheirUserTexts() {
        // A config bound to another device is refused with its own text rather than accepted.
        server.enqueue(json(config + ("device_id" to "another-phone")))
        assertEquals("Этот доступ привязан к другой установке. Сообщите ответственному идентификатор этого телефона.",
            assertThrows(UserProblem::class.java) { gateway.config(DEVICE) }.text)
        // Each HTTP code gives its own user text; here that is 401 for access and 500 for the
        // gateway being unavailable.
        mapOf(401 to "Шлюз отклонил доступ этого устройства. Сообщите ответственному.",
            500 to "Шлюз сейчас недоступен для этого запроса. Повторите позже.").forEach { (code, text) ->
            server.enqueue(MockResponse().setResponseCode(code))
            assertEquals(text, assertThrows(UserProblem::class.java) { gateway.documents() }.text)
        }
    }

    @Test
    fun failedOrInterruptedSendReturnsToPreparedAndGateAllowsOneSend() {
        val store = prepared()
        val gate = ManualSendGate()
        assertFalse("only the button starts a send", gate.start(false))
        assertTrue(gate.start(true))
        assertFalse("a second send waits for recover()", gate.start(true))
        io { store.markSending(doc.id) }
        // A 503 makes send throw, and failSending then returns the document to prepared.
        server.enqueue(MockResponse().setResponseCode(503))
        assertThrows(UserProblem::class.java) { gateway.send(io { store.load(doc.id) }) }
        io { store.failSending(doc.id) }
        assertEquals("prepared", status(store))
        // recover reopens the gate after a failed send, so the next button press may start a send
        // again.
        gate.recover()
        assertTrue(gate.start(true))
        // A send cut off by a crash stays "sending" until the next start recovers it.
        io { store.markSending(doc.id); store.recoverSending() }
        assertEquals("prepared", status(store))
    }
}
