/*
 * Lists three lock actions, each paired with a lowercase string exposed as apiValue, such as
 * end_rental for END_RENTAL.
 */
package app.location;

import org.jetbrains.annotations.NotNull;

public enum LockAction {
  UNLOCK("unlock"),
  LOCK("lock"),
  END_RENTAL("end_rental");

  public final @NotNull String apiValue;

  LockAction(String apiValue) {
    this.apiValue = apiValue;
  }

  public final @NotNull String getApiValue() {
    return apiValue;
  }
}
