/*
 * Implements Connectable over a SharedPreferences store passed in at construction.
 */
package app.connection.info

import android.content.SharedPreferences

class InfoRepository(
    store: SharedPreferences
) : Connectable
