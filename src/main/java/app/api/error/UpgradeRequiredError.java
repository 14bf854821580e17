package app.api.error;

import app.lock.connection.LockBleClient;

import bike.donkey.lockkit.R;

/**
 * Upgrade required (HTTP 426).
 */
public final class UpgradeRequiredError extends ApiError {
  public UpgradeRequiredError() {
    // Fixed status 426 with the critical_upgrade_available message; takes no caller text.
    super(false, null, LockBleClient.Companion.getStringOrEmpty(Integer.valueOf(R.string.critical_upgrade_available)), 426, 3);
  }
}
