package app.keystore;

import app.model.LockkitMarker;

import bike.donkey.lockkit.model.EKey;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stores EKey data keyed by a mac string; every getter is nullable, so callers must handle a
 * missing entry.
 */
public interface KeyStore extends LockkitMarker {

  void saveKey(@NotNull String mac, @NotNull EKey key);

  @Nullable EKey getKey(@NotNull String mac);

  @Nullable String getToken(@NotNull String mac);

  @Nullable String getMacAddress(@NotNull String mac);

  @Nullable String getSerial(@NotNull String mac);

  void clearKey(@NotNull String mac);

  void deleteKey(@NotNull String mac);
}
