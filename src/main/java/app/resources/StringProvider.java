/*
 * Holds a singleton and a mutable static StringResolver slot, which is null until assigned.
 */
package app.resources;

import org.jetbrains.annotations.NotNull;

public final class StringProvider {
  public static final @NotNull StringProvider INSTANCE = new StringProvider();

  public static StringResolver resolver;

}
