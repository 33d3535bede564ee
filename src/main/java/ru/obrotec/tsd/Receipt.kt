/*
 * Holds a batch's receipt for a document; appliedAt is nullable.
 */
package ru.obrotec.tsd

data class Receipt(val batchId:String,val documentId:String,val status:String,val receivedAt:String,val appliedAt:String?)
