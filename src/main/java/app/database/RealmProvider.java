/*
 * Wraps a Realm database: initialize takes a context and an optional config, where builds a
 * nullable query for a RealmObject class, and transact runs a block against a Realm.
 */
package app.database;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RealmProvider {
  void initialize(@NotNull Context context, @Nullable Object config);
  @Nullable <T extends RealmObject> RealmQuery<T> where(@NotNull Class<T> clazz);
  void transact(@NotNull Function1<? super Realm, Unit> block);
}
