// Stand-in for Realm's exceptions (see io/realm/Realm.kt).
package io.realm.exceptions

class RealmError(message: String?) : Error(message)

class RealmMigrationNeededException(path: String, message: String?) : IllegalStateException(message)
