/*
 * Holds a lock session's timestamp and nullable session id, each readable and writable through
 * paired accessors.
 */
package app.keystore;

import app.model.LockkitMarker;

import org.jetbrains.annotations.Nullable;

public interface LockSession extends LockkitMarker {

  long getTimestamp();

  void setTimestamp(long value);

  @Nullable String getSessionId();

  void setSessionId(@Nullable String value);
}
