/*
 * Immutable snapshot pairing the chosen scanner descriptor with the set currently attached, where
 * updates go through copy so callers replace the whole state.
 */
package ru.obrotec.tsd.scan

/** Connection state of the selected scanner among the currently connected devices. */
internal data class ScannerConnectionState(
    val selectedDescriptor: String? = null,
    val connectedDescriptors: Set<String> = emptySet(),
) {
    /**
     * False when nothing is selected, even if devices are attached.
     */
    val connected get() = selectedDescriptor != null && selectedDescriptor in connectedDescriptors

    /** Only the selected scanner, while connected, can publish scans. */
    fun accepts(descriptor: String) = connected && selectedDescriptor == descriptor

    /** Replaces the set of connected devices, keeping the selection. */
    fun withDevices(descriptors: Collection<String>) = copy(connectedDescriptors = descriptors.toSet())
}
