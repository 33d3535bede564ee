package ru.obrotec.tsd

/**
 * id defaults to 0, so SQLite assigns it, as for ScanEvent.
 */
data class ExtraRemovalEvent(val id:Long=0, val documentId:String, val barcode:String, val firstSeenAt:String, val comment:String, val removedAt:String)
