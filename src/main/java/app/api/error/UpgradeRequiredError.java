/*
 * Builds a 426 ApiError with the shared error title and the critical-upgrade-available string as
 * its fixed message.
 */
package app.api.error;

import app.lock.connection.LockBleExtensionsKt;

import bike.donkey.lockkit.R;

/**
 * Upgrade required (HTTP 426).
 */
public final class UpgradeRequiredError extends ApiError {
  public UpgradeRequiredError() {
    super(true, LockBleExtensionsKt.getStringOrEmpty(R.string.error), LockBleExtensionsKt.getStringOrEmpty(R.string.critical_upgrade_available), 426);
  }
}
