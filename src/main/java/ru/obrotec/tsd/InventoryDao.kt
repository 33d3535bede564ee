/*
 * Declares the storage operations for inventory documents and their photo captures, photo links,
 * scan events, extra-removal events, file chunks and stat tombstones, mostly keyed by a string id.
 */
package ru.obrotec.tsd

interface InventoryDao {
    fun all(): List<DocumentRow>
    fun archiveCandidates(): List<DocumentRow>
    fun get(id: String): DocumentRow?
    fun insert(row: DocumentRow)
    fun update(row: DocumentRow)
    fun recoverSending()
    fun capture(capture: PhotoCapture)
    fun updateCapture(capture: PhotoCapture)
    fun removeCapture(id: String)
    /**
     * Some names are overloaded: capture and chunks write when given an object or a list, and read
     * when given an id.
     */
    fun capture(id: String): PhotoCapture?
    fun pendingCaptures(): List<PhotoCapture>
    fun photo(photo: PhotoLink)
    fun deleteCaptures(id: String)
    fun deleteAllChunks(id: String)
    fun deletePhotoLinks(id: String)
    fun photos(documentId: String, lineId: String): List<PhotoLink>
    fun event(event: ScanEvent)
    fun deleteEvents(id: String)
    fun events(id: String): List<ScanEvent>
    fun removal(event: ExtraRemovalEvent)
    fun deleteRemovals(id: String)
    fun removals(id: String): List<ExtraRemovalEvent>
    fun removalCount(id: String): Long
    fun chunks(id: String, kind: String): List<FileChunk>
    fun clearChunks(id: String, kind: String)
    fun chunks(chunks: List<FileChunk>)
    fun insertTombstone(row: StatTombstone)
    fun tombstone(id: String): StatTombstone?
    fun tombstones(): List<StatTombstone>
    fun deleteDocument(id: String)
    fun unlinkPhoto(id: String)
}
