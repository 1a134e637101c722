// Stand-in for the boundary reflection helper shipped inside androidx.webkit (not served here): casts an
// InvocationHandler to a boundary interface by building a java.lang.reflect.Proxy around it.
package org.chromium.support_lib_boundary.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryInterfaceReflectionUtil {
    private BoundaryInterfaceReflectionUtil() {}

    public static <T> T castToSuppLibClass(Class<T> clazz, InvocationHandler invocationHandler) {
        return clazz.cast(Proxy.newProxyInstance(
                clazz.getClassLoader(), new Class<?>[] {clazz}, invocationHandler));
    }
}
