package app.database

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

internal class DatabaseMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        try {
            val schema = realm.schema

            // Steps after oldVersion run in ascending order, so the version 2 changes apply to the
            // table that version 1 creates.
            for (version in oldVersion + 1..newVersion) {
                when (version) {
                    1L -> {
                        schema.create("EKey")
                            .addField("lockBdAddress", String::class.java, FieldAttribute.PRIMARY_KEY)
                            .addField("keys", String::class.java, FieldAttribute.REQUIRED)
                            .addField("commands", String::class.java, FieldAttribute.REQUIRED)
                            .addField("position", Int::class.java)
                    }
                    2L -> {
                        // The old primary key is dropped, and the new one is filled with each row's
                        // old key before it becomes primary, so stored rows keep distinct keys. If
                        // EKey is absent, this step does nothing.
                        schema.get("EKey")
                            ?.removePrimaryKey()
                            ?.addField("lockDeviceName", String::class.java)
                            ?.transform { it.setString("lockDeviceName", it.getString("lockBdAddress")) }
                            ?.addPrimaryKey("lockDeviceName")
                            ?.removeField("lockBdAddress")
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
