/*
 * Suspends the caller until the fused location provider reports its last known location, then
 * turns that into a LocationResult. fetchLocation first asks ConnectivityState about location
 * permission and returns Idle without one. Otherwise it attaches success and failure listeners to
 * the lastLocation task, and either listener resumes the same continuation. The injected Clock
 * lets the success listener judge how old a fix is when a breadcrumb is requested.
 */
package app.connection.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import app.connection.info.Clock
import app.connection.info.ConnectivityState
import app.location.Coordinates
import app.location.LocationResult
import app.location.LocationResult.Idle
import app.location.LocationResult.LocationError
import app.location.LocationResult.LocationFix
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@ExperimentalCoroutinesApi
@SuppressLint("MissingPermission")
class FusedLocationSource(
    private val context: Context,
    private val deviceInfo: ConnectivityState,
    private val timeInfo: Clock
) : LocationSource {

    override suspend fun fetchLocation(recordBreadcrumb: Boolean) =
        suspendCancellableCoroutine<LocationResult> { future ->
            try {
                when {
                    // Idle means neither fine nor coarse location permission
                    // is granted.
                    !deviceInfo.hasLocationPermission() -> future.resume(Idle)
                    else -> LocationServices.getFusedLocationProviderClient(context).lastLocation
                        .addOnSuccessListener(
                            LocationSuccessListener(
                                recordBreadcrumb, this@FusedLocationSource, future
                            )
                        )
                        .addOnFailureListener(LocationFailureListener(future))
                }
            } catch (exception: SecurityException) {
                // A SecurityException raised synchronously by the provider call resumes the caller
                // with LocationError, and the empty lambda ignores cancellation.
                future.resume(LocationError(exception)) { }
            }
        }

    /**
     * Keeps a reference to the parent to reach its Clock, because a nested class that is not inner
     * has no outer instance.
     */
    private class LocationSuccessListener(
        private val recordBreadcrumb: Boolean,
        private val parent: FusedLocationSource,
        private val future: CancellableContinuation<LocationResult>
    ) : OnSuccessListener<Location?> {
        override fun onSuccess(locationValue: Location?) {
            // for a breadcrumb only fixes younger than 30 s and more accurate than 65 m are used
            val result = locationValue?.takeIf {
                // Without a breadcrumb, any non-null location passes. With one, a fix 20000 ms old
                // at 40 m passes, while a fix 30000 ms old or at exactly 65 m fails, since both
                // bounds are strict.
                !recordBreadcrumb || it.accuracy.let { meters ->
                    it.time.let { timestamp ->
                        parent.timeInfo.getTimeMillis() - timestamp < 30000 && meters < 65f
                    }
                }
            }?.run {
                LocationFix(
                    location = Coordinates(latitude, longitude),
                    locationAccuracy = accuracy,
                    timestampInMillis = time
                )
            } ?: SecurityException().run {
                LocationError(this)
            }

            future.resume(result)
        }
    }

    private class LocationFailureListener(
        private val future: CancellableContinuation<LocationResult>
    ) : OnFailureListener {
        /**
         * Task failures reach the caller unchanged, wrapped in LocationError.
         */
        override fun onFailure(exception: Exception) =
            future.resume(LocationError(exception))
    }

}
