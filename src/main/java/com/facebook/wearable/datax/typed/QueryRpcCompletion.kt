package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.Error
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** Closes the producer with [Error.ServiceLost] if the query had not finished yet, otherwise closes it cleanly. */
internal class QueryRpcCompletion(
    private val finished: Ref.BooleanRef,
    private val scope: ProducerScope<*>,
    private val spec: RpcSpec,
) : () -> Unit {
    override fun invoke() {
        // If no error or Ok arrived first, completion is treated as losing the service.
        if (!finished.element) scope.close(ProtocolException(Error.ServiceLost, "serviceId=${spec.serviceId}")) else scope.close()
    }
}
