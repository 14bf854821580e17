/*
 * Lets an SDK object resolve dependencies from a Koin application that can be swapped. initialize
 * closes the application held in KoinHolder and stores a new one built from KoinSetup. The proxy
 * reads KoinHolder on every getKoin call, so lookups always reach the latest application.
 */
package app.koin

import android.content.Context
import app.lock.action.KoinHolder
import app.lock.action.KoinSetup
import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication

/**
 * Holds the SDK's Koin component and (re)creates the Koin application it resolves from.
 */
abstract class KoinHost {
    val koinComponent: KoinComponent = KoinComponentProxy()

    fun initialize(context: Context, config: DonkeyConfig) {
        with(KoinHolder) {
            // The old application is closed before the new one is assigned, so the two never serve
            // lookups at the same time.
            koinApplication.close()
            koinApplication = koinApplication(KoinSetup(context, config))
        }
    }

    private class KoinComponentProxy : KoinComponent {
        override fun getKoin(): Koin {
            return KoinHolder.koinApplication.koin
        }
    }
}
