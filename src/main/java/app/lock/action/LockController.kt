/*
 * Serves as the entry point for lock operations. Each public operation logs a debug line and goes
 * through runAction, which rejects the call when no SDK session is available or another action is
 * still pending. Otherwise it optionally marks the action as pending with a job, calls the client
 * and starts a background token check on LockScope. Replies come back through callback objects
 * that receive this controller, such as InitLockCallback, which log via logResult and call
 * completeAndNotify to clear the pending job. Update listeners for locking and prepare-end-rental
 * are wrapped in UpdateLogger.
 */
package app.lock.action

import app.callbacks.Initializer
import app.callbacks.LockApi
import app.connection.location.LocationSource
import app.database.RealmProvider
import app.location.LockAction
import app.lock.connection.getErrorMessage
import app.lock.connection.isNotNull
import app.lock.connection.orDefault
import app.lock.connection.orTrue
import bike.donkey.lockkit.DonkeyConfig
import bike.donkey.lockkit.DonkeyConfig.LogLevel.DEBUG
import bike.donkey.lockkit.DonkeyConfig.LogLevel.ERROR
import bike.donkey.lockkit.DonkeyConfig.LogLevel.INFO
import bike.donkey.lockkit.errors.LockError
import bike.donkey.lockkit.errors.OngoingActionError
import bike.donkey.lockkit.errors.UninitializedSdkError
import bike.donkey.lockkit.results.FinalizeLockSuccess
import bike.donkey.lockkit.results.InitLockSuccess
import bike.donkey.lockkit.results.LockingSuccess
import bike.donkey.lockkit.results.PrepareEndRentalSuccess
import bike.donkey.lockkit.results.UnlockingSuccess
import bike.donkey.lockkit.updates.ConnectionUpdate
import key.refresh.EKeyRepository
import key.refresh.KeyExpiryChecker
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

/**
 * Every collaborator except config is nullable. A null client means the action block makes no
 * client call, so no reply ever arrives.
 */
class LockController internal constructor(
    internal val config: DonkeyConfig,
    internal val client: Initializer?,
    internal val tokenStore: EKeyRepository?,
    internal val session: KeyExpiryChecker?,
    internal val locations: LocationSource?,
    internal val monitor: RealmProvider?,
) : LockApi {
    /**
     * A job that is non-null and not completed marks an action that is waiting for its reply, and
     * runAction refuses new actions while it exists. completeAndNotify clears that state.
     */
    private var actionJob: CompletableJob? = null

    override fun initializeLock(
        deviceName: String,
        key: String,
        passkey: String,
        onResult: (Result<InitLockSuccess>) -> Unit,
    ) {
        config.logMessage(DEBUG, "Initializing lock $deviceName...")
        // With waitForReply false no job is created, so a lock initialization never blocks the
        // next action.
        runAction(onResult, waitForReply = false) {
            client?.initializeLock(
                deviceName = deviceName,
                key = key,
                passkey = passkey,
                onResult = InitLockCallback(this, deviceName, onResult),
            )
        }
    }

    override fun unlock(
        deviceName: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<UnlockingSuccess>) -> Unit,
    ) {
        config.logMessage(DEBUG, "Performing unlocking of lock $deviceName...")
        // Uses the default waitForReply = true, so a second action is rejected until this one's
        // reply clears the job.
        runAction(onResult) {
            client?.unlock(
                deviceName = deviceName,
                onUpdate = UnlockUpdateHandler(this, onUpdate, deviceName),
                onResult = UnlockResultHandler(this, deviceName, onResult))
        }
    }

    override fun lock(
        deviceName: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<LockingSuccess>) -> Unit,
    ) {
        config.logMessage(DEBUG, "Performing locking of lock $deviceName...")
        runAction(onResult) {
            // Appears in each update log line, for example "Update on Locking: <description>".
            val operationDescription = "Locking"
            client?.lock(
                deviceName = deviceName,
                onUpdate = createUpdateLogger(onUpdate, operationDescription),
                onResult = LockResultHandler(this, deviceName, onResult))
        }
    }

    override fun prepareEndRental(
        deviceName: String,
        onUpdate: (ConnectionUpdate) -> Unit,
        onResult: (Result<PrepareEndRentalSuccess>) -> Unit,
    ) {
        config.logMessage(DEBUG, "Performing prepare end rental for lock $deviceName...")
        runAction(onResult) {
            val operationDescription = "Preparing end rental"
            client?.prepareEndRental(
                deviceName = deviceName,
                onUpdate = createUpdateLogger(onUpdate, operationDescription),
                onResult = PrepareEndRentalHandler(this, deviceName, onResult))
        }
    }

    override fun finalizeLock(
        deviceName: String,
        onResult: (Result<FinalizeLockSuccess>) -> Unit,
    ) {
        config.logMessage(DEBUG, "Finalizing lock $deviceName...")
        runAction(onResult, waitForReply = false) {
            client?.finalizeLock(
                deviceName = deviceName,
                onResult = FinalizeLockCallback(this, deviceName, onResult))
        }
    }

    private fun <T> runAction(
        onResult: (Result<T>) -> Unit,
        waitForReply: Boolean = true,
        action: () -> Unit,
    ) {
        // A missing token checker counts as an uninitialized SDK
        if ((session?.let { !it.repository.sessionId.isNotNull() }).orTrue()) {
            // This branch is reached when session is null or its repository's sessionId fails
            // isNotNull. The caller receives a failed Result synchronously, and the client is
            // never called.
            config.logMessage(
                ERROR,
                "SDK Token is missing. Did you forget to call DonkeyLockKit.initializeSDK?")
            return onResult(Result.failure(UninitializedSdkError))
        }
        // A null job yields null, which is not false, so the action may proceed. A started job
        // that has not completed yields false and blocks the action.
        if (actionJob?.isCompleted == false) {
            config.logMessage(
                ERROR,
                "Ongoing lock action takes place. Finish that one before you start a new lock action!")
            return onResult(Result.failure(OngoingActionError))
        }
        // A job is created only when a client exists to send a reply. Otherwise nothing would ever
        // complete the job, and every later action would be rejected.
        if (waitForReply && client != null) {
            actionJob = Job().apply { start() }
        }
        // The token refresh below runs after the action has been dispatched, and its outcome does
        // not affect the action.
        action()

        // Used only to check the validity of the token
        refreshSession()
    }

    /**
     * The job is completed before the caller is notified. A new action started from inside
     * onResult therefore passes the pending-action check instead of failing with
     * OngoingActionError.
     */
    internal fun <T> completeAndNotify(
        result: Result<T>,
        onResult: (Result<T>) -> Unit,
    ) {
        actionJob?.complete()
        onResult(result)
    }

    /**
     * Runs on LockScope, so it does not block the caller. Success and failure are only logged, and
     * an invalid token does not cancel or fail the action already started.
     */
    private fun refreshSession() {
        LockScope.launch {
            session?.refreshIfExpired()
                ?.handleSuccess {
                    config.logMessage(DEBUG, "SDK Token verified successfully")
                }
                ?.handleFailure {
                    config.logMessage(
                        ERROR,
                        "Invalid SDK Token. " +
                            "Please ensure that you provided a correct token. If it looks good, contact Acme Mobility to have it renewed.",
                    )
                }
        }
    }

    internal fun createUpdateLogger(
        consumer: (ConnectionUpdate) -> Unit,
        operationDescription: String
    ): UpdateLogger {
        return UpdateLogger(this, operationDescription, consumer)
    }

    /**
     * The chain stops at a failed result and also when session is null. Only then does it launch a
     * TrackEventJob that receives this controller, the action type and the device name.
     */
    internal fun trackEvent(
        result: Result<*>,
        action: LockAction,
        deviceName: String
    ) {
        result
            .takeIf { it.isSuccess }
            ?.let { session }
            ?.let {
                LockScope.launch {
                    TrackEventJob(client = this@LockController, type = action, deviceName = deviceName).run()
                }
            }
    }

    /**
     * A success is logged at INFO. A failure is logged at ERROR with the throwable's message, and
     * a LockError's non-null detail is appended in parentheses, for example "Unlocking failed for
     * lock L1: <message> (timeout)".
     */
    internal fun logResult(result: Result<*>, action: String, lockName: String) {
        if (result.isSuccess) {
            config.logMessage(INFO, "$action for lock $lockName completed")
        }
        result.exceptionOrNull()?.let { throwable ->
            "$action failed for lock $lockName: ${throwable.getErrorMessage()}"
                .let { message ->
                    (throwable as? LockError)
                        ?.detail
                        ?.let { "$message ($it)" }
                        .orDefault(message)
                }
                ?.also { config.logMessage(ERROR, it) }
        }
    }
}
