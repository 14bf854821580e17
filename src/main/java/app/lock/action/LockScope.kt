/*
 * Provides a process-wide coroutine scope on the main dispatcher under a supervisor job, so one
 * failing child does not cancel its siblings. Its launch helper attaches a handler that prints the
 * stack trace of any uncaught exception.
 */
package app.lock.action

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object LockScope : CoroutineScope {
    internal val supervisorJob: CompletableJob = SupervisorJob()

    /**
     * Each access builds the context from the same supervisorJob, so cancelling that job stops
     * everything launched here.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Main

    fun launch(job: suspend CoroutineScope.() -> Unit): Job = launch(LoggingExceptionHandler(), block = job)

    private class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }
}
