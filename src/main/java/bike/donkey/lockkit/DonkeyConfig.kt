/*
 * Holds the server environment and the minimum log level, and filters SDK log messages by that
 * level.
 */
package bike.donkey.lockkit

import android.util.Log

data class DonkeyConfig(var environment: ServerEnvironment = ServerEnvironment.LIVE, var logLevel: LogLevel = LogLevel.DEBUG) {
    internal fun logMessage(desiredLevel: LogLevel, message: String) {
        // Levels compare by declaration order. With logLevel INFO, a DEBUG message is dropped
        // while INFO and ERROR are logged. With logLevel OFF, every message is dropped, and an OFF
        // message falls into the empty branch.
        if (desiredLevel >= logLevel) {
            when (desiredLevel) {
                LogLevel.DEBUG -> Log.d(TAG, message)
                LogLevel.INFO -> Log.i(TAG, message)
                LogLevel.ERROR -> Log.e(TAG, message)
                else -> {}
            }
        }
    }

    enum class ServerEnvironment(val serverUrl: String) {
        LIVE("https://live.lockservice.example/"),
        TEST("https://test.lockservice.example/")
    }

    enum class LogLevel {
        DEBUG,
        INFO,
        ERROR,
        OFF;
    }

    companion object {
        private const val TAG = "DonkeyLockKit"
    }
}
