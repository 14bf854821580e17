package app.lock.action

import android.content.Context
import bike.donkey.lockkit.DonkeyConfig
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.dsl.koinApplication

abstract class KoinKitBase {

  /**
   * Resolves through KoinHolder on every call, so lookups follow the application set by the latest
   * initialize.
   */
  val koinComponent: KoinComponent = KoinProxy()

  /**
   * To initialize the [DonkeyLockKit] Object, you need to call this function.
   * It will stop that last [KoinApplication] and start a new one
   */
  fun initialize(context: Context, config: DonkeyConfig) {
    // The previous application is closed before the new one takes its place.
    KoinHolder.koinApplication.close()
    KoinHolder.koinApplication = koinApplication(KoinSetup(context, config))
  }

  class KoinProxy : KoinComponent {
    override fun getKoin(): Koin = KoinHolder.koinApplication.koin
  }
}
