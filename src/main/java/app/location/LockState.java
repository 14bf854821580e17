/*
 * Enumerates three lock states: unlocked, locked and not available.
 */
package app.location;

public enum LockState {
  UNLOCKED,
  LOCKED,
  NOT_AVAILABLE
}
