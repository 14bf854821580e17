package app.keystore

import app.database.RealmProvider
import bike.donkey.lockkit.model.EKey

class RealmEKeyStore(val dbStorage: RealmProvider) :
    KeyStore {
    override fun saveKey(deviceName: String, eKey: EKey) {
        dbStorage.transact(EKeyStoreAccess(eKey, deviceName))
    }

    override fun getKey(deviceName: String): EKey? {
        // Returns the first row whose lockDeviceName matches, or null when none exists or the
        // query cannot be built.
        return dbStorage.where(EKey::class.java)?.equalTo("lockDeviceName", deviceName)?.findFirst()
    }

    override fun getToken(deviceName: String): String? {
        return getKey(deviceName)?.keys
    }

    override fun getUnsentKey(deviceName: String): String? {
        // Yields the key only while the stored position is 0; after that this returns null.
        return getKey(deviceName)?.takeIf { it.position == 0 }
            ?.keys
    }

    override fun getCommand(deviceName: String): String? {
        // For commands of "p-q-r" and position 1 this gives "q"; a position past the last part gives "".
        return getKey(deviceName)?.let { it.commands.split("-").getOrElse(it.position) { "" } }
    }

    // Advances the stored key index by one
    override fun markCommandUsed(deviceName: String) {
        dbStorage.transact {
            getKey(deviceName)?.let {
                it.position = it.position + 1
            }
        }
    }

    override fun deleteKey(deviceName: String) {
        dbStorage.transact { getKey(deviceName)?.deleteFromRealm() }
    }
}
