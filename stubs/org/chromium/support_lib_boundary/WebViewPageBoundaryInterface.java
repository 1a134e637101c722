// Stand-in for the WebView page boundary interface shipped inside androidx.webkit (not served here):
// the two calls Page makes, answered by whatever InvocationHandler the proxy wraps.
package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

public interface WebViewPageBoundaryInterface {
    Object getOrCreatePeer(Callable<Object> peerCreator);

    String getUrl();
}
