// Stand-in for Google Play services' com.google.android.gms.tasks (Task, Tasks.await): the vision
// stand-ins finish their work before handing out its Task, so await returns its result at once (a
// failure as ExecutionException) and never waits out the timeout; like the real one, it refuses to
// block the main thread.
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Task<T> internal constructor(internal val outcome: Result<T>) {
    internal companion object {
        /** Runs [work] now and returns its finished Task (failed if it throws). */
        fun <T> run(work: () -> T): Task<T> =
            Task(try { Result.success(work()) } catch (e: Exception) { Result.failure(e) })
    }
}

object Tasks {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Must not be called on the main application thread" }
        return task.outcome.getOrElse { throw ExecutionException(it) }
    }
}
