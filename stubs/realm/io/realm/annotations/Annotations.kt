// Stand-in for Realm's annotations (see io/realm/Realm.kt).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey

@Target(AnnotationTarget.CLASS)
annotation class RealmModule(val library: Boolean = false, val allClasses: Boolean = false)
