/*
 * Declares a Realm library module that covers every RealmObject class in this library, such as
 * EKey.
 */
package bike.donkey.lockkit.model.db

import io.realm.annotations.RealmModule

@RealmModule(library = true, allClasses = true)
class DbLockKitModule
