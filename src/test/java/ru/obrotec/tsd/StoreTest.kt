/*
 * Runs InventoryStore on a new database for each test instance. The tests cover scan outcomes and
 * the event log, choice rules for lines that share a barcode, confirmation and statistics, extras
 * and their removal record, the photo capture lifecycle, per-organisation statistics that survive
 * deletion, and archiving after transfer. Test bodies run inside io, because the store's database
 * refuses the main thread. at(h) gives an ISO instant h hours after a fixed base, so event times
 * are ordered and spaced in whole hours.
 */
package ru.obrotec.tsd

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.obrotec.tsd.Fixtures.DEVICE
import ru.obrotec.tsd.Fixtures.io
import ru.obrotec.tsd.ScanKind.CHOOSE
import ru.obrotec.tsd.ScanKind.EMPTY
import ru.obrotec.tsd.ScanKind.EXTRA
import ru.obrotec.tsd.ScanKind.EXTRA_EXISTS
import ru.obrotec.tsd.ScanKind.FOUND

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val store = Fixtures.store()

    /**
     * For example, at(2) and at(122) are 120 hours apart, which the archive test relies on.
     */
    private fun at(hours: Long) = Instant.parse("2026-12-02T00:00:00Z").plusSeconds(hours * 3600).toString()

    /**
     * Imports the fixture exchange file, and the returned id is used for every later call.
     */
    private fun imported() = store.importFile(Fixtures.documentFile(), "Ведомость.xlsx", DEVICE)

    private fun line(id: String, lineId: String) = store.load(id).state.lines.single { it.id == lineId }

    @Test
    fun scanOutcomesEventsAndRecentLines() = io<Unit> {
        val id = imported()
        // The barcode is trimmed before it is matched.
        assertEquals(ScanOutcome(FOUND, listOf("L1")), store.scan(id, " 111 ", at(1)))
        // "dup" belongs to L2 and L3, so the store asks for a choice and counts nothing.
        assertEquals(ScanOutcome(CHOOSE, listOf("L2", "L3")), store.scan(id, "dup", at(2)))
        // Passing chosen settles the choice, and L3 is counted.
        assertEquals(ScanOutcome(FOUND, listOf("L3")), store.scan(id, "dup", at(3), chosen = "L3"))
        assertEquals(ScanOutcome(EMPTY), store.scan(id, "  ", at(4)))
        // An unknown code reports EXTRA but records nothing until addExtraExplicit is called.
        assertEquals(EXTRA, store.scan(id, "X1", at(5)).kind)
        assertTrue("an unknown scan records no extra", store.load(id).state.extras.isEmpty())
        assertEquals(EXTRA, store.addExtraExplicit(id, "X1", at(6)).kind)
        // Once the extra has been added, scanning the same code gives EXTRA_EXISTS.
        assertEquals(EXTRA_EXISTS, store.scan(id, "X1", at(7)).kind)
        assertEquals(FOUND, store.scan(id, "222", at(8)).kind)
        assertEquals(FOUND, store.scan(id, "111", at(9)).kind)
        assertEquals(FOUND, store.scan(id, "111", at(10)).kind)
        // L1 was counted at hours 1, 9 and 10, and L2 and L3 once each, so the quantities in line
        // order are 3, 1, 1.
        assertEquals(listOf("3", "1", "1"), store.load(id).state.lines.map { it.actualQuantity })
        assertEquals(at(3), line(id, "L3").confirmedAt)
        assertEquals("in_progress", store.load(id).status)
        // Newest first, distinct, at most two: L1, L1, L2, L3 gives L1, L2.
        assertEquals(listOf("L1", "L2"), store.recentScannedLineIds(id))
        assertEquals(
            listOf("KNOWN_SCAN", "CHOOSE", "KNOWN_SCAN", "EMPTY", "EXTRA", "EXTRA_ADDED", "EXTRA_EXISTS", "KNOWN_SCAN", "KNOWN_SCAN", "KNOWN_SCAN"),
            store.events(id).map { it.kind },
        )
        // events lists the oldest first, and a known scan keeps both the scanned barcode and the
        // matched line id.
        assertEquals(listOf("111", "L1"), store.events(id).first().let { listOf(it.barcode, it.lineId) })
        // chosen must be one of the matching lines, and L1 does not carry "dup".
        assertThrows(NoSuchElementException::class.java) { store.scan(id, "dup", at(11), chosen = "L1") }
    }

    @Test
    fun matchChoiceRulesPreselectAndDescribeLines() {
        val lines = Fixtures.document().lines.filter { "dup" in it.barcodes }
        // Of L2 and L3, only L2 is an "os" line, and it has an inventory number, so it is
        // preselected.
        assertEquals("L2", MatchChoiceRules.initial(lines))
        assertEquals("Инв. № ИН-2", MatchChoiceRules.description(lines[0], 0))
        // An "os" line without an inventory number blocks preselection and is described by card or asset.
        val bare = Line("L4", "Стол", "", listOf("dup"), "1", assetId = "asset-0012345678", cardFields = mapOf("СтрокаОписи" to "7"))
        assertNull(MatchChoiceRules.initial(lines + bare))
        // The card row number 7 is shown as given.
        assertEquals("Объект: 12345678 · строка описи 7", MatchChoiceRules.description(bare, 2))
        val coded = bare.copy(cardFields = mapOf("ОС_Код" to "0042", "СтрокаОписи" to "0"))
        // A row number of "0" falls back to the position plus one, so index 2 is shown as 3.
        assertEquals("Код ОС: 0042 · строка описи 3", MatchChoiceRules.description(coded, 2))
    }

    @Test
    fun confirmSetsTheLineAndStatsCountEveryKind() = io<Unit> {
        val base = Fixtures.document()
        // L4 plans 0, so it counts as unplanned rather than planned.
        val doc = base.copy(lines = base.lines + Line("L4", "Стол", "ИН-4", listOf("444"), "0", assetId = "A4", inventoryNumberId = "N4"))
        store.importDocument(doc, Fixtures.assignment(doc), "https://gateway.local")
        // Three planned lines with none found yet give 3 remaining.
        assertEquals(InventoryStats(found = 0, remaining = 3, excess = 0, unplanned = 1, planned = 3), store.load(doc.id).state.stats())
        store.confirm(doc.id, "L2", "2", "Шатается", at(1))
        store.confirm(doc.id, "L1", "3", "", at(2))
        // A decimal quantity is written with a dot.
        store.confirm(doc.id, "L3", "4.5", "", at(3))
        store.confirm(doc.id, "L4", "1", "", at(4))
        store.addExtraExplicit(doc.id, "X1", at(5))
        val l2 = line(doc.id, "L2")
        assertEquals(listOf(true, "2", "Шатается", at(1)), listOf(l2.found, l2.actualQuantity, l2.comment, l2.confirmedAt))
        // L1 and L2 reach their plan, L3 does not; L1 over plan, L4 unplanned with 1 and X1 are excess.
        assertEquals(InventoryStats(found = 2, remaining = 1, excess = 3, unplanned = 1, planned = 3), store.load(doc.id).state.stats())
        // The oldest event is the first confirm, which stores the line id in its barcode field.
        assertEquals(listOf("CONFIRM", "L2"), store.events(doc.id).first().let { listOf(it.kind, it.barcode) })
        // A comma decimal is refused, and the check below shows L1 keeps its earlier quantity.
        assertThrows(IllegalArgumentException::class.java) { store.confirm(doc.id, "L1", "1,5", "", at(6)) }
        assertEquals("3", line(doc.id, "L1").actualQuantity)
    }

    @Test
    fun extraIsRemovedOnlyWithConfirmationAndTheRemovalIsKept() = io<Unit> {
        val id = imported()
        // The code is trimmed, so it is stored as "X1".
        assertEquals(EXTRA, store.addExtraExplicit(id, " X1 ", at(1)).kind)
        // A barcode that belongs to a document line cannot be added as an extra.
        assertThrows(IllegalArgumentException::class.java) { store.addExtraExplicit(id, "111", at(2)) }
        store.extraComment(id, "X1", "Нет бирки")
        assertEquals(listOf(Extra("X1", at(1), "Нет бирки")), store.load(id).state.extras)
        // Without confirmation, removal throws and leaves both the extra and the removal log
        // unchanged.
        assertThrows(IllegalArgumentException::class.java) { store.removeExtra(id, "X1", at(3), confirmed = false) }
        assertEquals(1, store.load(id).state.extras.size)
        assertTrue(store.removals(id).isEmpty())
        store.removeExtra(id, "X1", at(4), confirmed = true)
        assertTrue(store.load(id).state.extras.isEmpty())
        assertEquals(
            listOf(ExtraRemovalEvent(documentId = id, barcode = "X1", firstSeenAt = at(1), comment = "Нет бирки", removedAt = at(4))),
            store.removals(id).map { it.copy(id = 0) },
        )
        assertEquals("EXTRA_REMOVED", store.events(id).last().kind)
        // After removal the code is unknown again, so scanning it reports EXTRA.
        assertEquals(EXTRA, store.scan(id, "X1", at(5)).kind)
    }

    @Test
    fun photoCaptureLifecycle() = io<Unit> {
        val id = imported()
        // L9 is not a line of the document, so no capture can start for it.
        assertThrows(IllegalArgumentException::class.java) { store.beginPhoto(id, "L9", at(1)) }
        val capture = store.beginPhoto(id, "L1", at(1))
        assertEquals(listOf(PhotoCapture(capture, id, "L1", at(1))), store.pendingPhotos())
        store.setPhotoOutput(capture, "content://camera/1")
        // Completing with a URI other than the one set is refused, and the pending entry keeps the
        // first URI.
        assertThrows(IllegalStateException::class.java) { store.completePhoto(capture, "content://camera/2", at(2)) }
        assertEquals("content://camera/1", store.pendingPhoto(capture)?.contentUri)
        val link = store.completePhoto(capture, "content://camera/1", at(2))
        assertEquals(listOf(PhotoLink(link.id, id, "L1", "content://camera/1", at(2))), store.photos(id, "L1"))
        assertTrue(store.pendingPhotos().isEmpty())
        // A cancelled capture leaves no pending entry and no link.
        store.cancelPhoto(store.beginPhoto(id, "L2", at(3)))
        assertTrue(store.pendingPhotos().isEmpty())
        store.unlinkPhoto(link.id)
        assertTrue(store.photos(id, "L1").isEmpty())
    }

    @Test
    fun deletedDocumentsStayInStatisticsPerOrganisation() = io<Unit> {
        val key = OrganizationKey("7701234567", "770101001")
        val id = imported()
        store.scan(id, "111", at(1))
        store.scan(id, "111", at(2))
        store.scan(id, "X1", at(3))
        store.deleteLocal(id)
        assertThrows(IllegalStateException::class.java) { store.load(id) }
        // The document is gone but its organisation's row remains; the two scans of 111 show as 2,
        // and the unknown X1 adds nothing to that field.
        assertEquals(listOf(OrganizationStats(key, 1, 0, 0, 0, 2, 0)), store.statistics())
        // Re-imported, the live document merges with its tombstone: the import flag by max, scans summed.
        imported()
        store.scan(id, "222", at(4))
        // The scan after re-import adds one, giving 3, while the first field stays 1.
        assertEquals(listOf(OrganizationStats(key, 1, 0, 0, 0, 3, 0)), store.statistics())
        store.prepareFile(id, at(5))
        store.deleteLocal(id)
        // A document with a 12-digit INN and an empty KPP falls under its own key.
        val other = Fixtures.document("1e2d3c4b-5a69-4788-9766-554433221100").copy(organizationInn = "780123456789", organizationKpp = "")
        store.importDocument(other, Fixtures.assignment(other), "https://gateway.local")
        store.scan(other.id, "111", at(6))
        // After prepareFile and a second delete, the third field of the first organisation becomes
        // 1.
        assertEquals(
            setOf(OrganizationStats(key, 1, 0, 1, 0, 3, 0), OrganizationStats(OrganizationKey("780123456789", ""), 0, 1, 0, 0, 0, 1)),
            store.statistics().toSet(),
        )
    }

    @Test
    fun openedIsStoredAndTransferredDocumentsArchiveAfter120Hours() = io<Unit> {
        val id = imported()
        val other = Fixtures.document("1e2d3c4b-5a69-4788-9766-554433221100")
        store.importDocument(other, Fixtures.assignment(other), "https://gateway.local")
        store.markOpened(id, at(1))
        assertEquals(at(1), store.load(id).lastOpenedAt)
        // The transfer is confirmed at hour 2, which starts the 120-hour wait.
        store.prepareFile(id, at(1))
        store.confirmFileTransfer(id, at(2))
        // Hour 121 is only 119 hours after the transfer; hour 122 is exactly 120, and
        // archiveEligible returns how many were archived.
        assertEquals(0, store.archiveEligible(at(121)))
        assertNull(store.load(id).archivedAt)
        assertEquals(1, store.archiveEligible(at(122)))
        assertEquals(at(122), store.load(id).archivedAt)
        assertNull("an untransferred document stays", store.load(other.id).archivedAt)
        // An archived document is not counted again, and the untransferred one is still not
        // eligible.
        assertEquals(0, store.archiveEligible(at(200)))
    }
}
