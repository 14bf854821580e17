/*
 * Gives each thread its own Realm instance for queries and write transactions. initialize must run
 * first. It builds the configuration from the library module, plus an optional extra module, with
 * schema version 2 and DatabaseMigration, and makes that the default. Each thread then opens its
 * instance lazily on first use. A migration-needed error or a permission-denied error deletes the
 * database file and opens it again. Any other failure is logged and yields null, so callers get no
 * query and no transaction rather than an exception.
 */
package app.database

import android.content.Context
import app.lock.connection.orTrue
import bike.donkey.lockkit.DonkeyConfig
import bike.donkey.lockkit.model.db.DbLockKitModule
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.exceptions.RealmError
import io.realm.exceptions.RealmMigrationNeededException

/*
  Methods in this class are immune to local database errors - a method can fail locally
  and nothing will be thrown.
 */
internal class RealmDatabase(private val donkeyConfig: DonkeyConfig) : RealmProvider {
    /**
     * Realm instances may only be used on the thread that opened them, so each thread keeps its
     * own instance here instead of sharing one field.
     */
    private val realmHolder = ThreadLocal<Realm?>()
    private lateinit var dbConfig: RealmConfiguration

    override fun initialize(context: Context, lockAdditionalRealmModule: Any?) {
        Realm.init(context)

        val builder = RealmConfiguration.Builder()
        val config = if (lockAdditionalRealmModule != null) {
            val donkeyLibraryModule = DbLockKitModule()
            builder.modules(donkeyLibraryModule, lockAdditionalRealmModule)
        } else {
            builder.modules(DbLockKitModule())
        }
            .schemaVersion(2)
            .allowWritesOnUiThread(true)
            .migration(DatabaseMigration())
            .build()

        this.dbConfig = config

        Realm.setDefaultConfiguration(config)
    }

    /**
     * Returns null when no instance could be opened on the calling thread.
     */
    override fun <T : RealmObject> where(clazz: Class<T>): RealmQuery<T>? {
        return getRealm()?.where(clazz)
    }

    /**
     * When no instance is available, the transaction is skipped silently and never runs with a
     * null realm.
     */
    override fun transact(transaction: (Realm?) -> Unit) {
        getRealm()?.executeTransaction { realm ->
            transaction.invoke(realm)
        }
    }

    private fun getRealm(): Realm? {
        if (realmHolder.get()?.isClosed.orTrue()) {
            realmHolder.remove()
            realmHolder.set(
                try {
                    donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Initializing local database for version 2.")
                    Realm.getDefaultInstance()
                } catch (e: RealmMigrationNeededException) {
                    donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Local database lacks correct migration, dropping and recreating it")
                    recreateRealm(e)
                } catch (e: RealmError) {
                    // Only a permission-denied message leads to deletion; any other RealmError
                    // makes this call return no instance.
                    if ((e.message ?: "").contains("Permission denied")) {
                        donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Local database couldn't be initialized due to permission denied, dropping and recreating it")
                        recreateRealm(e)
                    } else {
                        donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Couldn't initialize local database")
                        e.printStackTrace()
                        null
                    }
                } catch (e: Exception) {
                    donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Couldn't initialize local database")
                    e.printStackTrace()
                    null
                }
            )
        }

        // The takeIf check returns null rather than a closed instance, for example after reopening
        // failed and null was stored.
        return realmHolder.get()?.takeIf { !it.isClosed }
    }

    private fun recreateRealm(e: Throwable): Realm? {
        return try {
            e.printStackTrace()
            // Deleting the file discards all stored rows, and the same configuration is then set
            // as default again before the new instance is opened.
            Realm.deleteRealm(dbConfig)
            Realm.setDefaultConfiguration(dbConfig)
            Realm.getDefaultInstance()
        } catch (e: Exception) {
            donkeyConfig.logMessage(DonkeyConfig.LogLevel.DEBUG, "Couldn't initialize local database")
            e.printStackTrace()
            null
        }
    }
}
