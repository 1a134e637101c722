/*
 * Tests QueryRpcErrorHandler and QueryRpcCompletion, which share a finished flag and the producer
 * scope of a callbackFlow. query hands both to a lambda acting as the transport, collects the
 * flow, and returns the exception the flow closed with, or null. The cases are: an Ok error then
 * completion closes cleanly, completion alone closes with ServiceLost, and a given error closes
 * with that same exception.
 */
package fragments

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.typed.QueryRpcCompletion
import com.facebook.wearable.datax.typed.QueryRpcErrorHandler
import com.facebook.wearable.datax.typed.RpcSpec
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class QueryRpcHandlersTest {
  /** Runs a query whose transport calls [events] with the two handlers; returns how it closed. */
  private fun query(events: (QueryRpcErrorHandler, QueryRpcCompletion) -> Unit): Throwable? =
      runBlocking {
        val flow = callbackFlow<Int> {
          // One BooleanRef passed to both handlers lets each see whether the other already
          // finished the query.
          val finished = Ref.BooleanRef()
          events(QueryRpcErrorHandler(finished, this), QueryRpcCompletion(finished, this, RpcSpec(42)))
          // Keeps the flow open until a handler closes it; without a close, toList would never
          // return.
          awaitClose()
        }
        // A normal close gives null; a close with a cause returns that cause.
        runCatching { flow.toList() }.exceptionOrNull()
      }

  @Test
  fun closesCleanlyOnOkAndWithServiceLostWhenCompletedBeforeIt() {
    assertNull(query { onError, onDone ->
      onError(ProtocolException(Error.Ok, "done"))
      onDone()
    })

    val lost = query { _, onDone -> onDone() } as ProtocolException
    assertEquals(Error.ServiceLost, lost.error)
    // The message carries the service id from RpcSpec(42).
    assertTrue(lost.message!!.contains("serviceId=42"))
  }

  @Test
  fun closesWithTheErrorItIsGiven() {
    val error = ProtocolException(Error.ServiceLost, "dropped")
    val closed = query { onError, onDone ->
      onError(error)
      onDone()
    }
    // The exact object passed in, not a wrapper; the completion that follows does not replace it.
    assertSame(error, closed)
  }
}
