// Stand-in for the Realm database (io.realm), which needs a native library and a bytecode
// transformer and so cannot run on a JVM: an in-memory store with only the members this SDK calls.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey

class Realm private constructor(private val objects: MutableList<RealmObject>) {
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /**
     * Always false in this stub, unlike Realm, where close() makes it true.
     */
    val isClosed: Boolean get() = false

    fun <T : RealmObject> where(clazz: Class<T>) = RealmQuery(clazz, objects.filter { clazz.isInstance(it) }.map { clazz.cast(it) })

    /**
     * No rollback here: changes made before the transaction throws stay, whereas Realm cancels the
     * whole transaction.
     */
    fun executeTransaction(transaction: Transaction) = transaction.execute(this)

    /** Stores the object, replacing the one with the same primary key. */
    fun insertOrUpdate(realmObject: RealmObject) {
        val key = realmObject.javaClass.declaredFields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        key?.isAccessible = true
        objects.removeAll { it.javaClass == realmObject.javaClass && key != null && key.get(it) == key.get(realmObject) }
        // Keeps the caller's object itself, so later edits to it show up in the store; Realm
        // stores a copy.
        objects.add(realmObject)
        realmObject.owner = objects
    }

    companion object {
        private val files = mutableMapOf<String, MutableList<RealmObject>>()
        private var defaultConfiguration: RealmConfiguration? = null

        @JvmStatic
        fun init(context: Context) = Unit

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = checkNotNull(defaultConfiguration) { "Call Realm.init() and set a default configuration first" }
            return Realm(files.getOrPut(configuration.name) { mutableListOf() })
        }

        @JvmStatic
        fun deleteRealm(configuration: RealmConfiguration): Boolean = files.remove(configuration.name) != null
    }
}

class RealmConfiguration private constructor(val name: String) {
    class Builder {
        fun modules(module: Any, vararg more: Any) = this
        fun schemaVersion(version: Long) = this
        fun allowWritesOnUiThread(allow: Boolean) = this
        fun migration(migration: RealmMigration) = this
        /**
         * Every setting above is ignored and the migration never runs, unlike Realm, which applies
         * the schema version and the migration.
         */
        fun build() = RealmConfiguration("default.realm")
    }
}

abstract class RealmObject {
    internal var owner: MutableList<RealmObject>? = null

    fun deleteFromRealm() {
        owner?.remove(this)
        owner = null
    }
}

class RealmQuery<T : RealmObject>(private val clazz: Class<T>, private val matches: List<T>) {
    fun equalTo(fieldName: String, value: String?): RealmQuery<T> {
        val field = clazz.getDeclaredField(fieldName).apply { isAccessible = true }
        return RealmQuery(clazz, matches.filter { field.get(it) == value })
    }

    fun findFirst(): T? = matches.firstOrNull()
}

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

enum class FieldAttribute { PRIMARY_KEY, REQUIRED }

/** The schema a migration edits: class names and their fields. */
class DynamicRealm {
    val schema = RealmSchema()
}

class RealmSchema {
    private val classes = mutableMapOf<String, RealmObjectSchema>()

    fun create(className: String) = RealmObjectSchema().also { classes[className] = it }
    fun get(className: String): RealmObjectSchema? = classes[className]
}

class RealmObjectSchema {
    private val fields = mutableMapOf<String, Set<FieldAttribute>>()

    fun addField(name: String, type: Class<*>, vararg attributes: FieldAttribute) = apply { fields[name] = attributes.toSet() }
    fun removeField(name: String) = apply { fields.remove(name) }
    fun removePrimaryKey() = apply { fields.replaceAll { _, attributes -> attributes - FieldAttribute.PRIMARY_KEY } }
    fun addPrimaryKey(name: String) = apply { fields[name] = fields[name].orEmpty() + FieldAttribute.PRIMARY_KEY }

    /** Visits every stored row of the class; this schema keeps no rows, so there are none. */
    fun transform(function: Function) = this

    fun interface Function {
        fun apply(row: DynamicRealmObject)
    }
}

/** A stored row read and written by field name. */
class DynamicRealmObject(private val values: MutableMap<String, Any?>) {
    fun getString(field: String) = values[field] as String?
    fun setString(field: String, value: String?) {
        values[field] = value
    }
}
