/*
 * Exposes a single shared instance; the class carries no state or behavior.
 */
package app.util;

import org.jetbrains.annotations.NotNull;

public final class Sentinel {
  public static final @NotNull Sentinel INSTANCE = new Sentinel();
}
