/*
 * Stores appearance choices in private SharedPreferences and derives the theme from them: dark
 * combines the stored mode with the system night flag, and colors picks a UiColors set by palette
 * and darkness. Every setter writes at once with apply and every getter reads back from
 * preferences, so values survive restarts with no caching here.
 */
package ru.obrotec.tsd.ui

import android.content.Context
import android.content.res.Configuration

/** Persistent appearance settings. */
internal class Appearance(context: Context) {
    /**
     * Uses the application context so this object does not hold the caller's context.
     */
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("appearance-v1", Context.MODE_PRIVATE)

    var palette: String
        get() = prefs.getString("palette", "sky") ?: "sky"
        set(value) {
            // Rejects unknown names with IllegalArgumentException before anything is written.
            require(value in listOf("sky", "green", "blue"))
            prefs.edit().putString("palette", value).apply()
        }

    var mode: String
        get() = prefs.getString("mode", "light") ?: "light"
        set(value) {
            // Same check as palette, so an invalid mode never reaches preferences from this
            // setter.
            require(value in listOf("system", "light", "dark"))
            prefs.edit().putString("mode", value).apply()
        }

    var photos: Boolean
        get() = prefs.getBoolean("photos", false)
        set(value) = prefs.edit().putBoolean("photos", value).apply()

    var showArchived: Boolean
        get() = prefs.getBoolean("show_archived", false)
        set(value) = prefs.edit().putBoolean("show_archived", value).apply()

    /**
     * Setting null clears the saved scanner, since putString with null acts like remove.
     */
    var scannerDescriptor: String?
        get() = prefs.getString("scanner_descriptor", null)
        set(value) = prefs.edit().putString("scanner_descriptor", value).apply()

    val dark: Boolean
        get() {
            val nightMode = app.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Because && binds tighter than ||, "system" follows the device night flag and "light"
            // is never dark.
            return mode == "dark" || mode == "system" && nightMode == Configuration.UI_MODE_NIGHT_YES
        }

    val colors: UiColors
        get() {
            // Any palette other than green or blue falls to the else branch and gets the sky
            // colors.
            val accent = when (palette) { "green" -> 0xFF086B54.toInt(); "blue" -> 0xFF165EA9.toInt(); else -> 0xFF1673DA.toInt() }
            val soft = when (palette) { "green" -> 0xFFDDF2E8.toInt(); "blue" -> 0xFFDBE9FA.toInt(); else -> 0xFFC8E6FF.toInt() }
            return if (dark) when (palette) {
                "green" -> UiColors(0xFF70C8A9.toInt(), 0xFF17483B.toInt(), 0xFF101A17.toInt(), 0xFF1D2A25.toInt(), 0xFFECF8F2.toInt(), 0xFFB6C4D1.toInt(), 0xFF3B4B59.toInt())
                "blue" -> UiColors(0xFF8DAFFF.toInt(), 0xFF213C68.toInt(), 0xFF111825.toInt(), 0xFF1D293A.toInt(), 0xFFEEF3FF.toInt(), 0xFFB6C4D1.toInt(), 0xFF3B4B59.toInt())
                else -> UiColors(0xFF81B8FF.toInt(), 0xFF234468.toInt(), 0xFF101923.toInt(), 0xFF1C2A38.toInt(), 0xFFECF5FF.toInt(), 0xFFB6C4D1.toInt(), 0xFF3B4B59.toInt())
            } else {
                val bg = when (palette) { "green" -> 0xFFF5FAF8.toInt(); "blue" -> 0xFFF5F9FE.toInt(); else -> 0xFFF5FAFF.toInt() }
                UiColors(accent, soft, bg, 0xFFFFFFFF.toInt(), 0xFF14243B.toInt(), 0xFF526477.toInt(), 0xFFE1E8EF.toInt())
            }
        }
}
