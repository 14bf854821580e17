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
        return getKey(deviceName)?.b()
    }

    override fun getMacAddress(deviceName: String): String? {
        // Yields b() only while the stored key's d() is 0; after that this returns null.
        return getKey(deviceName)?.takeIf { it.d() == 0 }
            ?.b()
    }

    override fun getSerial(deviceName: String): String? {
        // For a() of "p-q-r" and d() of 1 this gives "q"; a d() past the last part gives "".
        return getKey(deviceName)?.let { it.a().split("-").getOrElse(it.d()) { "" } }
    }

    // Advances the stored key index by one
    override fun clearKey(deviceName: String) {
        dbStorage.transact {
            getKey(deviceName)?.let {
                it.a(it.d() + 1)
            }
        }
    }

    override fun deleteKey(deviceName: String) {
        dbStorage.transact { getKey(deviceName)?.deleteFromRealm() }
    }
}
