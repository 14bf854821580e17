package app.connection.di

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import io.realm.RealmObject

/** Keeps Gson away from fields declared on [RealmObject] itself. */
class RealmExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>?) = false

    /**
     * Skips only fields declared on RealmObject itself, so subclass fields still serialize.
     */
    override fun shouldSkipField(f: FieldAttributes?) =
        f?.declaringClass == RealmObject::class.java
}
