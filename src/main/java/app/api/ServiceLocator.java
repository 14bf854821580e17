/*
 * Resolves a service by its class token; the result is nullable, so callers must check it.
 */
package app.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ServiceLocator {
  @Nullable <T> T getService(@NotNull Class<T> clazz);
}
