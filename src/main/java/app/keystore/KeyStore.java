package app.keystore;

import app.model.LockkitMarker;

import bike.donkey.lockkit.model.EKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores EKey data keyed by the lock's device name; every getter is nullable, so callers must
 * handle a missing entry.
 */
public interface KeyStore extends LockkitMarker {

  void saveKey(@NotNull String deviceName, @NotNull EKey key);

  @Nullable EKey getKey(@NotNull String deviceName);

  @Nullable String getToken(@NotNull String deviceName);

  @Nullable String getUnsentKey(@NotNull String deviceName);

  @Nullable String getCommand(@NotNull String deviceName);

  void markCommandUsed(@NotNull String deviceName);

  void deleteKey(@NotNull String deviceName);
}
