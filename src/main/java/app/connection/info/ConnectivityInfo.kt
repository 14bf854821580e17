/*
 * Answers device-readiness questions for ConnectivityState: whether Bluetooth is on, whether any
 * location permission is granted, and whether the active network is cellular or Wi-Fi. Bluetooth
 * state comes from the injected BluetoothState unless the cached emulator check short-circuits it.
 * The permission and network checks query the Context on every call, so only the emulator flag is
 * remembered.
 */
package app.connection.info

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Build
import androidx.core.app.ActivityCompat
import app.lock.BluetoothState
import bike.donkey.lockkit.detection.EmulatorDetector

class ConnectivityInfo(
    private val context: Context,
    private val bluetooth: BluetoothState
) : ConnectivityState {

    /**
     * This is evaluated once per instance and cached. An emulator or Espresso makes
     * isBluetoothEnabled true whatever the Bluetooth state.
     */
    private val emulatorCheckLazy by lazy { EmulatorDetector.isEmulator || EmulatorDetector.isEspressoPresent }
    /**
     * Because of short-circuit order, bluetooth.isEnabled is read only when not running on an
     * emulator or under Espresso.
     */
    override fun isBluetoothEnabled() = emulatorCheckLazy || bluetooth.isEnabled

    /**
     * Either permission is enough, so a coarse-only grant also returns true and callers cannot
     * tell fine from coarse here.
     */
    override fun hasLocationPermission() =
        PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || PackageManager.PERMISSION_GRANTED ==
                ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )

    // true when a cellular or Wi-Fi network is currently connected
    override fun isNetworkConnected(): Boolean {
        // The safe cast gives null instead of throwing when the service lookup returns null or
        // another type.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val connectionState = when {
            connectivityManager != null -> {
                when {
                    // From API 23, the NetworkCapabilities of the active network decide the
                    // result; a null active network or null capabilities leaves this branch null,
                    // which the elvis below turns into NotConnected.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                        connectivityManager.activeNetwork
                                ?.let { connectivityManager.getNetworkCapabilities(it) }
                                ?.let {
                                    when {
                                        // Cellular is tested first, so a network reporting both
                                        // transports counts as cellular, and any other transport,
                                        // such as Ethernet, counts as not connected.
                                        it.hasTransport(TRANSPORT_CELLULAR) -> ConnectionState.Connected(
                                            NetworkType.CELLULAR
                                        )
                                        it.hasTransport(TRANSPORT_WIFI) -> ConnectionState.Connected(
                                            NetworkType.WIFI
                                        )
                                        else -> ConnectionState.NotConnected
                                    }
                                }
                    }
                    else -> {
                        // Older releases fall back to the NetworkInfo type, where TYPE_MOBILE maps
                        // to cellular and any other type to not connected.
                        connectivityManager.activeNetworkInfo?.let {
                            when (it.type) {
                                ConnectivityManager.TYPE_MOBILE -> ConnectionState.Connected(
                                    NetworkType.CELLULAR
                                )
                                ConnectivityManager.TYPE_WIFI -> ConnectionState.Connected(
                                    NetworkType.WIFI
                                )
                                else -> ConnectionState.NotConnected
                            }
                        }
                    }
                } ?: ConnectionState.NotConnected
            }
            else -> null
        } ?: ConnectionState.NotConnected

        // Only connected versus not connected matters here; the NetworkType carried by Connected
        // is discarded.
        return when (connectionState) {
            is ConnectionState.Connected -> true
            else -> false
        }
    }
}
