package key.refresh

import app.keystore.KeyStore

/**
 * Holds one KeyStore, fixed once the holder is constructed.
 */
class EKeyRepository(val keyStore: KeyStore)
