package ru.obrotec.tsd.ui

/** The colours of one palette in one mode, in the order Appearance.colors passes them. */
internal data class UiColors(
    val accent: Int,
    val soft: Int,
    val background: Int,
    val surface: Int,
    val text: Int,
    val secondaryText: Int,
    val border: Int
)
