package androidx.webkit;

import java.lang.reflect.InvocationHandler;
import java.util.Objects;

import org.chromium.support_lib_boundary.WebViewPageBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * A {@link Page} holds a set of information corresponding to a WebView page.
 * The information can be queried using methods in this class.
 */
public final class Page {
    private final WebViewPageBoundaryInterface mPageImpl;

    private Page(WebViewPageBoundaryInterface pageImpl) {
        mPageImpl = pageImpl;
    }

    public static Page forInvocationHandler(InvocationHandler invocationHandler) {
        WebViewPageBoundaryInterface boundaryInterface =
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebViewPageBoundaryInterface.class, invocationHandler);
        // requireNonNull makes a null peer fail here instead of at a later getUrl() call.
        return (Page) Objects.requireNonNull(
                boundaryInterface.getOrCreatePeer(() -> new Page(boundaryInterface)));
    }

    /**
     * Returns the URL of the page.
     */
    public String getUrl() {
        return mPageImpl.getUrl();
    }
}
