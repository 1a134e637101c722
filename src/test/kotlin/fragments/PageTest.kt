/*
 * Tests Page.forInvocationHandler with a reflective handler that answers for the WebView side. url
 * is read through the handler's getUrl. Wrapping the same handler twice gives the same Page,
 * because getOrCreatePeer returns the peer stored on the first call. A handler that returns null
 * should fail with a NullPointerException.
 */
package fragments

import androidx.webkit.Page
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Callable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PageTest {
  @Test
  fun wrapsBoundaryHandlerAndReadsItsUrl() {
    var peer: Any? = null
    val handler = InvocationHandler { _, method, args ->
      when (method.name) {
        "getUrl" -> "https://example.org/trail"
        // The WebView side keeps one peer per page, created on first request.
        "getOrCreatePeer" -> peer ?: (args[0] as Callable<*>).call().also { peer = it }
        else -> throw UnsupportedOperationException(method.name)
      }
    }

    val page = Page.forInvocationHandler(handler)

    assertEquals("https://example.org/trail", page.url)
    // The second call gets back the peer created by the first, hence the same Page object.
    assertSame(page, Page.forInvocationHandler(handler))
  }

  @Test(expected = NullPointerException::class)
  fun nullPeerFailsAtOnce() {
    // Returning null from getOrCreatePeer should throw here, while the Page is built.
    Page.forInvocationHandler { _, _, _ -> null }
  }
}
