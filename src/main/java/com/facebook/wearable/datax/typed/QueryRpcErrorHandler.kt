package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.Error
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** Marks the query finished and closes the producer with the [ProtocolException], or cleanly if the error is [Error.Ok]. */
internal class QueryRpcErrorHandler(
    private val finished: Ref.BooleanRef,
    private val scope: ProducerScope<*>,
) : (ProtocolException) -> Unit {
    override fun invoke(error: ProtocolException) {
        // Set before closing, so QueryRpcCompletion closes cleanly instead of reporting
        // ServiceLost.
        finished.element = true
        if (error.error == Error.Ok) scope.close() else scope.close(error)
    }
}
