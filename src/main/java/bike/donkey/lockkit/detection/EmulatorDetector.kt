/*
 * Guesses whether the app runs on an emulator by matching Build fields against fixed marker lists,
 * and whether the Espresso test library is on the classpath; each answer is worked out once on
 * first read and then cached by a lazy delegate.
 */
package bike.donkey.lockkit.detection

import android.os.Build

/**
 * Utility object to detect various emulator environments including Genymotion and Android Studio.
 */
object EmulatorDetector {

  private val fingerprintMarkers = listOf("generic", "unknown")
  private val modelMarkers = listOf("google_sdk", "Emulator", "Android SDK built for x86")
  private val manufacturerMarkers = listOf("Genymotion")
  private val brandPrefixes = listOf("generic")
  private val devicePrefixes = listOf("generic")
  private val productMarkers =
    listOf("sdk_google", "google_sdk", "sdk", "sdk_x86", "vbox86p", "emulator", "simulator")
  private val hardwareNames = listOf("goldfish", "ranchu")

  /**
   * Brand and device must both start with "generic", while one match in any other field is enough;
   * fingerprint uses prefix matching, the rest case-sensitive substring matching.
   */
  private val emulatorCheck by lazy {
    (brandPrefixes.any { Build.BRAND.startsWith(it) } &&
      devicePrefixes.any { Build.DEVICE.startsWith(it) }) ||
      fingerprintMarkers.any { Build.FINGERPRINT.startsWith(it) } ||
      hardwareNames.any { Build.HARDWARE.contains(it) } ||
      modelMarkers.any { Build.MODEL.contains(it) } ||
      manufacturerMarkers.any { Build.MANUFACTURER.contains(it) } ||
      productMarkers.any { Build.PRODUCT.contains(it) }
  }

  val isEmulator: Boolean get() = emulatorCheck

  /**
   * Presence is judged by whether the class name resolves through Class.forName, and a missing
   * class yields false.
   */
  private val espressoPresent by lazy {
    try {
      Class.forName("androidx.test.espresso.Espresso")
      true
    } catch (_: ClassNotFoundException) {
      false
    }
  }

  val isEspressoPresent: Boolean get() = espressoPresent
}
