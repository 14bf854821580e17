package app.lock.key

import app.lock.key.storage.EKeyStore

/**
 * Holds one EKeyStore, fixed once the holder is constructed.
 */
class KeyRepositoryHolder(val repository: EKeyStore)
