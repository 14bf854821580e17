// Robolectric shadow that hands the SDK the simulated BLE client instead of the phone's radio.
package standin.lock

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(RxBleClient::class)
class ShadowRxBleClient {
    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): RxBleClient = SimulatedBleClient(context)
    }
}
