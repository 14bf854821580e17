// Stand-in for the Google Play services app, which the real play-services-location client needs:
// a Robolectric shadow whose fused location client answers with Android's last known location.
package standin.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)
            ) { _, method, _ ->
                check(method.name == "getLastLocation") { "Not used by the SDK: ${method.name}" }
                Tasks.forResult(lastKnownLocation(context))
            } as FusedLocationProviderClient

        /** The newest fix any provider of the phone knows. */
        private fun lastKnownLocation(context: Context): Location? {
            val locations = context.getSystemService(LocationManager::class.java)!!
            return locations.allProviders.mapNotNull { locations.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }
    }
}
