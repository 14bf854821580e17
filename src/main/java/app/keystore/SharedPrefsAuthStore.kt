/*
 * Stores an authentication timestamp and a session id in SharedPreferences under fixed keys. When
 * nothing is stored, the timestamp reads as 0 and the session id as null.
 */
package app.keystore

import android.content.SharedPreferences
import androidx.core.content.edit

class SharedPrefsAuthStore(private val store: SharedPreferences) :
    LockSession {
    override fun getTimestamp(): Long {
        return store.getLong("key_authentication_timestamp", 0L)
    }

    override fun setTimestamp(timestamp: Long) {
        store.edit { putLong("key_authentication_timestamp", timestamp) }
    }

    override fun getSessionId(): String? {
        return store.getString("key_authentication_token", null)
    }

    override fun setSessionId(sessionId: String?) {
        store.edit { putString("key_authentication_token", sessionId) }
    }
}
