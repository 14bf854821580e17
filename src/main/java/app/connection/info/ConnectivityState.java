package app.connection.info;

/**
 * Exposes online, cellular and wifi status as separate boolean checks.
 */
public interface ConnectivityState {
  boolean isOnline();
  boolean isCellular();
  boolean isWifi();
}
