/*
 * Builds the shared inputs for the tests: a three-line document and its assignment, an exchange
 * file made from them, a store on a new database file, the server-side map of a document, an HTTPS
 * client for a mock server, and a zip part rewriter. document feeds assignment, documentFile and
 * wire, so changing its defaults changes what every test compares against. Database work goes
 * through io, which runs a block on one background thread and rethrows that block's own exception,
 * so tests wrap store calls in it.
 */
package ru.obrotec.tsd

import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.RuntimeEnvironment

/** Shared test data: one cloud-style document with an "os", a card and an "mz" line. */
object Fixtures {
    const val DEVICE = "5b0c9a52-8a0e-4c1e-9d51-2a6f3f0b7c11"
    const val DOC_ID = "0d6c1f7e-3b5a-4c2d-9e8f-1a2b3c4d5e6f"
    const val CREATED = "2026-12-01T08:00:00Z"

    /**
     * The lines are laid out for scan tests: "111" matches only L1, while "dup" matches both L2
     * and L3, so scanning it needs a choice. L3 has an empty inventory number and kind "mz", and
     * L1 and L2 leave itemKind unset.
     */
    fun document(id: String = DOC_ID, title: String = "Инвентаризация склада") = Document(
        id = id, revision = "r1", hash = "h1", number = "42", date = "2026-12-01", title = title,
        source = "fresh", organization = "7701234567:770101001",
        lines = listOf(
            Line("L1", "Ноутбук", "ИН-1", listOf("111"), "1", assetId = "A1", inventoryNumberId = "N1"),
            Line("L2", "Стул", "ИН-2", listOf("222", "dup"), "2", assetId = "A2", inventoryNumberId = "N2", cardFields = mapOf("Место" to "Склад")),
            Line("L3", "Бумага", "", listOf("dup"), "5", assetId = "A3", itemKind = "mz"),
        ),
        organizationInn = "7701234567", organizationKpp = "770101001",
        documentType = "Инвентаризационная опись", headerFields = mapOf("Комиссия" to "Иванов И. И."),
    )

    /**
     * The assignment takes the document's id, so passing a copy with another id gives an
     * assignment that matches it.
     */
    fun assignment(doc: Document = document()) = Assignment("9f1e2d3c-4b5a-4697-8877-665544332211", doc.id, "E1", DEVICE)

    /**
     * Renders the document and its assignment as exchange file bytes with a fixed person name and
     * CREATED, so every import of it gets the same content.
     */
    fun documentFile(doc: Document = document()) = XlsxExchange.document(doc, assignment(doc), "Петров П. П.", CREATED)

    val context: android.content.Context get() = RuntimeEnvironment.getApplication()

    /** A fresh store on its own database file. */
    fun store(name: String = "test-${System.nanoTime()}.db") = InventoryStore(io { InventoryDatabase.open(context, name) }, context.cacheDir)

    /**
     * There is one thread for all io calls, so blocks run one at a time in the order they were
     * submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /** Room refuses the main thread, which is the test thread under Robolectric. */
    fun <T> io(block: () -> T): T = try {
        // get() blocks the test thread until the block has finished on the worker.
        worker.submit(block).get()
    } catch (error: ExecutionException) {
        // Unwrapping lets assertThrows in the tests see the block's own exception type instead of
        // ExecutionException.
        throw error.cause!!
    }

    /** The document as a server sends it (Wire.document reads it back). */
    fun wire(d: Document, schema: Int) = mapOf("schema_version" to schema, "document_id" to d.id, "document_revision" to d.revision,
        "snapshot_hash" to d.hash, "number" to d.number, "date" to d.date, "title" to d.title, "source_id" to d.source,
        "organization_id" to d.organization, "organization_inn" to d.organizationInn, "organization_kpp" to d.organizationKpp,
        "document_type" to d.documentType, "header_fields" to d.headerFields,
        "lines" to d.lines.map { mapOf("line_id" to it.id, "name" to it.name, "inventory_number" to it.inventory,
            "inventory_number_id" to it.inventoryNumberId, "barcodes" to it.barcodes, "expected_quantity" to it.expected,
            "asset_id" to it.assetId, "item_kind" to it.itemKind, "card_fields" to it.cardFields) })

    /** Serves HTTPS on localhost with a fresh certificate; the returned client trusts it and nothing else changes. */
    fun httpsClient(server: MockWebServer): OkHttpClient {
        // The certificate names localhost, the host the tests use to reach the mock server.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        // Starting from the app's own transport client keeps its other settings, and only the
        // socket factory and trust manager are replaced.
        return ExchangeTransport.client().newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
    }

    /** Rewrites a package's parts, to break one rule at a time. */
    fun repack(bytes: ByteArray, edit: (MutableMap<String, ByteArray>) -> Unit): ByteArray {
        // A linked map keeps the entries in their original order when they are written back.
        val parts = linkedMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            while (true) { val entry = zip.nextEntry ?: break; parts[entry.name] = zip.readBytes() }
        }
        // edit may add, drop or replace parts by name, and the package is rewritten in whatever
        // order the map then holds.
        edit(parts)
        return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip -> parts.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() } }
        }.toByteArray()
    }
}
