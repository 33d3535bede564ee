/*
 * Carries the counts that InventoryState.stats derives from lines and extras.
 */
package ru.obrotec.tsd

data class InventoryStats(
    val found: Int,
    val remaining: Int,
    val excess: Int,
    val unplanned: Int,
    val planned: Int
)
