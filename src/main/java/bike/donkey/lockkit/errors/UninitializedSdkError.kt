/*
 * A singleton Throwable whose fixed message says initializeSdk must first be called with an
 * sdkToken.
 */
package bike.donkey.lockkit.errors

object UninitializedSdkError : Throwable("The SDK has not been initialized! Please call `initializeSdk()` function with correct sdkToken")
