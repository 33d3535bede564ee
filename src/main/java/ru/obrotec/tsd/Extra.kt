package ru.obrotec.tsd

/**
 * An unplanned barcode; comment is the only field that changes after it is recorded.
 */
data class Extra(val barcode: String, val firstSeenAt: String, var comment: String = "")
