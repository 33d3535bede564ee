/*
 * Declares an empty class with no fields or behavior.
 */
package ru.obrotec.tsd

class InventoryStateExternalSyntheticBackportWithForwarding0 {
}
