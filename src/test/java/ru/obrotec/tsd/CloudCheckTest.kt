/*
 * Exercises CloudCheckService against a MockWebServer reached over HTTPS. Each test gets a fresh
 * server, a CloudState kept in Android storage, and a service whose statistics source always
 * reports one organization with counters 1 through 6 and whose device model is "TSD-1". onOpen is
 * checked to post at most once per day, to store each organization's availability from the answer,
 * and to use up the day even when the request fails. manually is expected to throw UserProblem
 * instead. The last test checks how CloudFailure.from turns network exceptions into Russian
 * titles.
 */
package ru.obrotec.tsd

import com.google.gson.JsonParser
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import javax.net.ssl.SSLException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCheckTest {
    private val org = OrganizationKey("7701234567", "770101001")
    /**
     * The second key has an empty KPP, and answer always gives it the opposite availability to
     * org.
     */
    private val other = OrganizationKey("500100732259", "")
    private val day = LocalDate.of(2026, 12, 1)
    private val server = MockWebServer()
    private lateinit var base: String
    private lateinit var state: CloudState
    private lateinit var service: CloudCheckService

    @Before fun start() {
        // The client is built from the server before start, and the base URL is read only after
        // start, because the port is known only then.
        val client = Fixtures.httpsClient(server)
        // A request beyond the queued answers fails at once instead of waiting for the timeout.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        server.start()
        base = "https://localhost:${server.port}/"
        state = CloudState(AndroidCloudStateStorage(Fixtures.context))
        val gateway = CloudGateway(base, "mob", state.deviceKey(), client)
        // The lambdas supply the statistics list and the device model; "1.0" and 1 reappear in the
        // posted body as app_version and app_version_code.
        service = CloudCheckService(state, gateway, { listOf(OrganizationStats(org, 1, 2, 3, 4, 5, 6)) }, { "TSD-1" }, "1.0", 1)
    }

    @After fun stop() = server.shutdown()

    /**
     * One boolean sets both organizations at once, org to available and other to its negation, so
     * the next-day call can show both flags flipping.
     */
    private fun answer(available: Boolean) = MockResponse().setBody(ResultCodec.gson.toJson(mapOf(
        "latest_version" to "1.1", "latest_version_code" to 2, "apk_url" to null, "organizations" to listOf(
            mapOf("inn" to org.inn, "kpp" to org.kpp, "cloud_available" to available),
            mapOf("inn" to other.inn, "kpp" to "", "cloud_available" to !available)))))

    @Test
    fun onOpenChecksOnceADayAndStoresAvailability() {
        // Known without local statistics: sent with zero counters and its pin.
        val known = OrganizationKey("7812345678", "781201001")
        // known has a stored PIN but no statistics, so the posted body is expected to carry it
        // with every counter at 0 plus its "pin" field.
        state.setPin(known, "1234")
        server.enqueue(answer(true))
        assertEquals(CheckResult("1.1", 2, null, listOf(OrganizationAccess(org, true), OrganizationAccess(other, false))), service.onOpen(day))
        val posted = server.takeRequest()
        assertEquals("POST /api/v2/check", "${posted.method} ${posted.path}")
        // Zipping the six counter names with 1..6 gives the same order as OrganizationStats(org,
        // 1, 2, 3, 4, 5, 6), so documents_imported_file is 1 and scans_cloud is 6.
        val counters = listOf("documents_imported_file", "documents_imported_cloud", "documents_exported_file",
            "documents_exported_cloud", "scans_file", "scans_cloud").zip(1..6).toMap()
        val expected = mapOf("installation_id" to state.installationId(), "device_model" to "TSD-1", "app_version" to "1.0", "app_version_code" to 1,
            "organizations" to listOf(mapOf("inn" to org.inn, "kpp" to org.kpp, "counters" to counters),
                mapOf("inn" to known.inn, "kpp" to known.kpp, "counters" to counters.mapValues { 0 }, "pin" to "1234")))
        // Both sides are parsed into JSON trees, so key order and whitespace in the sent body do
        // not matter.
        assertEquals(JsonParser.parseString(ResultCodec.gson.toJson(expected)), JsonParser.parseString(posted.body.readUtf8()))
        assertEquals(listOf(true, false), listOf(state.cloudAvailable(org), state.cloudAvailable(other)))
        // Only the calendar day gates the check: a second onOpen on the same day returns null and
        // the server still counts one request.
        assertNull("the same day makes no second request", service.onOpen(day))
        assertEquals(1, server.requestCount)
        server.enqueue(answer(false))
        assertNotNull(service.onOpen(day.plusDays(1)))
        assertEquals(listOf(false, true), listOf(state.cloudAvailable(org), state.cloudAvailable(other)))
    }

    @Test
    fun failedCheckOnOpenStillCountsForTheDayWhileManualThrows() {
        // A 503 on open gives null rather than an exception, and the following same-day call sends
        // nothing.
        server.enqueue(MockResponse().setResponseCode(503))
        assertNull(service.onOpen(day))
        assertNull(service.onOpen(day))
        assertEquals(1, server.requestCount)
        server.enqueue(MockResponse().setResponseCode(503))
        // A manual check with the same 503 surfaces as UserProblem for the caller to show.
        assertThrows(UserProblem::class.java) { service.manually() }
    }

    @Test
    fun failuresGetUserFacingTitles() {
        mapOf(
            IOException(SSLException("bad certificate")) to "Не удалось проверить сертификат сервера",
            UnknownHostException("cloud") to "Не удалось найти сервер",
            SocketTimeoutException() to "Сервер не ответил вовремя",
            ConnectException() to "Нет соединения с сервером",
            IOException("reset") to "Соединение с сервером прервано",
        ).forEach { (error, title) -> assertEquals(title, CloudFailure.from(error).title) }
        // A UserProblem keeps its own text as the detail under a generic title.
        assertEquals(CloudFailure("Запрос к облаку не выполнен", "Текст"), CloudFailure.from(UserProblem("Текст")))
        // A client that does not trust the test root meets a real handshake failure.
        val untrusting = CloudGateway(base, "mob", state.deviceKey())
        // This gateway has no client argument, so it does not trust the test root, and the check
        // fails during the TLS handshake with an empty organization list.
        val error = assertThrows(Exception::class.java) { untrusting.check(CheckPayload(state.installationId(), "TSD-1", "1.0", 1, emptyList())) }
        assertEquals("Не удалось проверить сертификат сервера", CloudFailure.from(error).title)
    }
}
