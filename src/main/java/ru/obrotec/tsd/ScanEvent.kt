/*
 * Records one barcode scan for a document; id defaults to 0 and lineId to null.
 */
package ru.obrotec.tsd

data class ScanEvent(val id:Long=0, val documentId:String, val kind:String, val barcode:String, val time:String, val lineId:String?=null)
