package bike.donkey.lockkit

import android.content.Context
import app.lock.control.LockController
import app.koin.CoroutineLauncher
import app.koin.InitSdkTask
import app.koin.KoinHost
import app.koin.LockKitCore
import app.sdk.core.lock.common.connection.isNotNull
import app.sdk.core.lock.common.connection.nullToFalse
import bike.donkey.lockkit.DonkeyConfig.LogLevel
import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.InitSdkSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate
import org.koin.core.component.inject

/**
 * Entry point whose lock calls all delegate to core, resolved from the Koin application that
 * initializeSdk sets up.
 */
object DonkeyLockKit : KoinHost(), LockController {
    /**
     * Both injections are lazy: resolved on first use and then kept, even if a later initialize
     * builds a new application.
     */
    private val core: LockKitCore by koinComponent.inject()
    val config: DonkeyConfig by koinComponent.inject()

    fun initializeSdk(
        context: Context,
        sdkToken: String,
        onResult: (Result<InitSdkSuccess>) -> Unit
    ) {
        // config resolves from the application held before this call, so the same DonkeyConfig is
        // handed to the new one.
        initialize(context, config)

        with(core) {
            config.logMessage(LogLevel.DEBUG, "Initializing SDK...")
            // Components that core leaves null are skipped rather than failing initialization.
            connectionManager?.initialize(context)
            componentInitializer?.initialize(context, null)

            // A passing cache check reports success at once; a null authSync counts as failing, so
            // the token goes to InitSdkTask instead.
            if (authSync?.let { it.cache.isValid().isNotNull() }.nullToFalse()) {
                config.logMessage(LogLevel.INFO, "SDK initialized successfully")
                onResult(Result.success(InitSdkSuccess()))
            } else {
                // onResult is handed to the task, which reports the outcome.
                CoroutineLauncher.launch(InitSdkTask(this, sdkToken, onResult))
            }
        }
    }

    override fun initializeLock(
        bdAddress: String,
        key: String,
        passkey: String,
        onResult: (Result<InitLockSuccess>) -> Unit
    ) {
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
