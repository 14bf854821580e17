/*
 * Serves as the public entry point of the SDK. initializeSdk rebuilds the Koin application with
 * the kept config, starts the controller's client and monitor, and then either reports success at
 * once or launches InitSdkJob with the token. Each lock operation passes its arguments unchanged
 * to the LockController resolved from the current application.
 */
package bike.donkey.lockkit

import android.content.Context
import app.callbacks.LockApi
import app.lock.action.LockScope
import app.lock.action.InitSdkJob
import app.koin.KoinHost
import app.lock.action.LockController
import app.lock.connection.isNotNull
import app.lock.connection.orFalse
import bike.donkey.lockkit.DonkeyConfig.LogLevel
import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.InitSdkSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate
import org.koin.core.component.get
import org.koin.core.component.inject

object DonkeyLockKit : KoinHost(), LockApi {
    /**
     * core is looked up on every call, so it follows the application of the latest initialize;
     * config is lazy: resolved on first use and then kept, and handed to every new application.
     */
    private val core: LockController get() = koinComponent.get()
    val config: DonkeyConfig by koinComponent.inject()

    fun initializeSdk(
        context: Context,
        sdkToken: String,
        onResult: (Result<InitSdkSuccess>) -> Unit
    ) {
        // The arguments are evaluated before the call, so on first use config is resolved from the
        // application still in place, before initialize closes it. The same instance then seeds
        // the new application.
        initialize(context, config)

        // core is read once here, so every step in this block uses the controller of the
        // application built just above.
        with(core) {
            config.logMessage(LogLevel.DEBUG, "Initializing SDK...")
            // A null client or monitor simply skips its start-up step.
            client?.initialize(context)
            monitor?.initialize(context, null)

            // A stored token reports success at once; a null session counts as failing, so
            // the token goes to InitSdkJob instead.
            if (session?.let { it.repository.sessionId.isNotNull() }.orFalse()) {
                config.logMessage(LogLevel.INFO, "SDK initialized successfully")
                onResult(Result.success(InitSdkSuccess()))
            } else {
                // this@with passes the controller rather than the coroutine receiver. onResult
                // moves into the job, so on this path nothing is reported from here.
                LockScope.launch { InitSdkJob(this@with, sdkToken, onResult).run() }
            }
        }
    }

    override fun initializeLock(
        bdAddress: String,
        key: String,
        passkey: String,
        onResult: (Result<InitLockSuccess>) -> Unit
    ) {
        // core is resolved afresh on each call, so this uses the controller of whichever
        // application initialize last installed.
        core.initializeLock(bdAddress, key, passkey, onResult)
    }

    override fun unlock(
        bdAddress: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<UnlockingSuccess>) -> Unit
    ) {
        core.unlock(bdAddress, onUpdate, onResult)
    }

    override fun lock(bdAddress: String, onUpdate: (ConnectionUpdate) -> Unit, onResult: (Result<LockingSuccess>) -> Unit) {
        core.lock(bdAddress, onUpdate, onResult)
    }

    override fun prepareEndRental(
        bdAddress: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<PrepareEndRentalSuccess>) -> Unit
    ) {
        core.prepareEndRental(bdAddress, onUpdate, onResult)
    }

    override fun finalizeLock(bdAddress: String, onResult: (Result<FinalizeLockSuccess>) -> Unit) {
        core.finalizeLock(bdAddress, onResult)
    }
}
