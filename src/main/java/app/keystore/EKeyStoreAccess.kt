package app.keystore

import bike.donkey.lockkit.model.EKey
import io.realm.Realm

/**
 * Upserts one key under the given lock name, inside the write transaction it is handed.
 */
internal class EKeyStoreAccess(
    private val eKey: EKey,
    private val deviceName: String
) : (Realm?) -> Unit {
    override fun invoke(realm: Realm?) {
        eKey.lockDeviceName = deviceName
        realm?.insertOrUpdate(eKey)
    }
}
