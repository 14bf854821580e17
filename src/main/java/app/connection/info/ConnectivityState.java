package app.connection.info;

/**
 * Exposes location permission, Bluetooth and network status as separate boolean checks.
 */
public interface ConnectivityState {
  boolean hasLocationPermission();
  boolean isBluetoothEnabled();
  boolean isNetworkConnected();
}
