/*
 * Stores one lock eKey per address in Realm and reads it back, with writes and the keyType
 * increment run through dbStorage.execute and lookups taking the first EKey whose lockBdAddress
 * matches.
 */
package app.lock.key.storage

import app.lock.component.ComponentInitializer
import bike.donkey.lockkit.model.EKey

class RealmEKeyStore(
    private val dbStorage: ComponentInitializer
) : EKeyStore {
    override fun save(bdAddress: String, eKey: EKey) {
        dbStorage.execute {
            // The address is set inside the same write transaction as the upsert.
            eKey.lockBdAddress = bdAddress
            insertOrUpdate(eKey)
        }
    }

    override fun findEKey(bdAddress: String): EKey? {
        return dbStorage.query(EKey::class.java)
            ?.equalTo("lockBdAddress", bdAddress)
            ?.findFirst()
    }

    override fun findKeyString(bdAddress: String): String? {
        return findEKey(bdAddress)?.key
    }

    override fun findPrimaryKey(bdAddress: String): String? {
        val eKey = findEKey(bdAddress) ?: return null
        return when (eKey.keyType) {
            0 -> eKey.key
            else -> null
        }
    }

    override fun findPrimaryKeyPart(bdAddress: String): String? {
        val eKey = findEKey(bdAddress) ?: return null
        val parts = eKey.primaryKey.split("-")
        // keyType picks the dash-separated part, so "a-b-c" with keyType 1 gives "b", while an
        // index past the end, such as 3, gives an empty string.
        return parts.getOrNull(eKey.keyType) ?: ""
    }

    override fun incrementKeyType(bdAddress: String) {
        dbStorage.execute {
            // The change is made inside execute so the increment is persisted, and later
            // findPrimaryKeyPart calls then return the next part.
            findEKey(bdAddress)?.let { eKey ->
                eKey.keyType++
            }
        }
    }

    override fun delete(bdAddress: String) {
        dbStorage.execute { findEKey(bdAddress)?.deleteFromRealm() }
    }
}
