/*
 * Enumerates two network kinds, each carrying a label exposed both as a public field and through a
 * getter.
 */
package app.connection.info;

import org.jetbrains.annotations.NotNull;

public enum NetworkType {
  CELLULAR("Cellular"),
  WIFI("WiFi");

  public final @NotNull String label;

  NetworkType(String label) {
    this.label = label;
  }

  public final @NotNull String getLabel() {
    return label;
  }
}
