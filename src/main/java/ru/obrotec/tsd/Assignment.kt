/*
 * Holds one assignment linking a document to an employee and device.
 */
package ru.obrotec.tsd

data class Assignment(val id: String, val documentId: String, val employeeId: String, val deviceId: String)
