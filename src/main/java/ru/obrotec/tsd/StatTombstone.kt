/*
 * Holds per-document counters, each split into file and cloud totals.
 */
package ru.obrotec.tsd

data class StatTombstone(val documentId:String,val inn:String,val kpp:String,val importedFile:Int,val importedCloud:Int,val exportedFile:Int,val exportedCloud:Int,val scansFile:Int,val scansCloud:Int)
