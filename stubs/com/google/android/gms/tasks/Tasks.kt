// Stand-in for Google Play services' com.google.android.gms.tasks (Task, Tasks.await): a Task is a
// result that completes once; the vision stand-ins complete theirs before handing them out, so
// await returns at once. await honours its timeout for a pending task and, like the real one,
// refuses to block the main thread.
package com.google.android.gms.tasks

import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class Task<T> internal constructor() {
    private val done = CountDownLatch(1)
    @Volatile private var result: T? = null
    @Volatile private var error: Exception? = null

    val isComplete: Boolean get() = done.count == 0L

    internal fun finish(value: T?, failure: Exception?) {
        if (isComplete) return
        result = value; error = failure; done.countDown()
    }

    internal fun await(timeout: Long, unit: TimeUnit): T {
        if (!done.await(timeout, unit)) throw TimeoutException("Timed out waiting for Task")
        error?.let { throw ExecutionException(it) }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    internal companion object {
        /** Runs [work] now and returns its completed Task (failed if it throws). */
        fun <T> run(work: () -> T): Task<T> = Task<T>().also { t ->
            try { t.finish(work(), null) } catch (e: Exception) { t.finish(null, e) }
        }
    }
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T {
        check(Looper.myLooper() != Looper.getMainLooper() || Looper.getMainLooper() == null) {
            "Must not be called on the main application thread"
        }
        return task.await(timeout, unit)
    }
}
