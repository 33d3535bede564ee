/*
 * Holds one slice of items, its zero-based page index and total page count.
 */
package ru.obrotec.tsd

data class Page<T>(val items: List<T>, val index: Int, val count: Int)
