package device.emulator

import android.os.Build

/**
 * Exposes two checks, each computed once on first read and then cached. One tests whether the
 * Espresso class can be loaded. The other tests whether android.os.Build fields match known
 * emulator markers, using case-sensitive prefix or substring tests.
 */
object EmulatorDetector {
    /**
     * Whether Espresso is on the classpath.
     */
    val isEspressoPresent by lazy {
        try {
            // Only ClassNotFoundException is caught, so any other loading failure propagates to
            // the first reader.
            Class.forName("androidx.test.espresso.Espresso")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Whether the Build properties match values known from emulators.
     */
    val isEmulatorBuild by lazy {
        (brandPrefixes.any { Build.BRAND.startsWith(it) } && devicePrefixes.any { Build.DEVICE.startsWith(it) })
            || fingerprintMarkers.any { Build.FINGERPRINT.startsWith(it) }
            || hardwareMarkers.any { Build.HARDWARE.contains(it) }
            || modelMarkers.any { Build.MODEL.contains(it) }
            || manufacturerMarkers.any { Build.MANUFACTURER.contains(it) }
            || productMarkers.any { Build.PRODUCT.contains(it) }
    }

    /**
     * These lists are declared after isEmulatorBuild, but its lazy block runs only on first read,
     * after object initialization has set them. Brand and device must both match; any other single
     * list is enough on its own.
     */
    private val brandPrefixes = listOf(
        "generic"
    )

    private val devicePrefixes = listOf(
        "generic"
    )

    private val fingerprintMarkers = listOf(
        "generic",
        "unknown",
    )

    private val hardwareMarkers = listOf(
        "goldfish",
        "ranchu"
    )

    private val modelMarkers = listOf(
        "google_sdk",
        "Emulator",
        "Android SDK built for x86"
    )

    private val manufacturerMarkers = listOf(
        "Genymotion"
    )

    /**
     * Matched with contains, so the entry sdk alone already covers sdk_x86, sdk_google and
     * google_sdk.
     */
    private val productMarkers = listOf(
        "sdk_google",
        "google_sdk",
        "sdk",
        "sdk_x86",
        "vbox86p",
        "emulator",
        "simulator"
    )
}
