/*
 * Cuts a list into pages of 50 items and clamps the requested page into range.
 */
package ru.obrotec.tsd

object Paging {
    const val PAGE_SIZE = 50
    fun <T> page(items: List<T>, index: Int): Page<T> {
        // Ceiling division: 120 items give 3 pages; an empty list still counts as one empty page.
        val count = ((items.size + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
        val actual = index.coerceIn(0, count - 1)
        return Page(items.subList(actual * PAGE_SIZE, (actual * PAGE_SIZE + PAGE_SIZE).coerceAtMost(items.size)), actual, count)
    }
}
