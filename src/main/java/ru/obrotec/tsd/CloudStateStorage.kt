/*
 * String key-value store that holds every CloudState setting.
 */
package ru.obrotec.tsd

interface CloudStateStorage {
    fun get(key: String): String?
    fun put(key: String, value: String)
}
