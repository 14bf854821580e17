/*
 * Persists the authentication timestamp and token in SharedPreferences, where an absent timestamp
 * reads as 0 and an absent token as null.
 */
package app.lock.key.storage

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPreferencesAuthStorage(private val store: SharedPreferences) : AuthStorage {
    override var authenticationTimestamp: Long
        get() = store.getLong("key_authentication_timestamp", 0)
        set(value) = store.edit {
            putLong("key_authentication_timestamp", value)
        }

    override var authenticationToken: String?
        get() = store.getString("key_authentication_token", null)
        set(value) = store.edit {
            // Writing null removes the entry.
            putString("key_authentication_token", value)
        }
}
