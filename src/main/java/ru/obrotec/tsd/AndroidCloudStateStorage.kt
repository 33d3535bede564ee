/*
 * Persists cloud-check state as string pairs in private shared preferences, opened from the
 * application context rather than the caller's.
 */
package ru.obrotec.tsd

import android.content.Context
import android.content.SharedPreferences

class AndroidCloudStateStorage(context: Context) : CloudStateStorage {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("cloud-state-v1", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        // commit() writes synchronously, and a false result makes check throw
        // IllegalStateException.
        check(prefs.edit().putString(key, value).commit())
    }
}
