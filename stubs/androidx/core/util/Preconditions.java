// Stand-in for androidx.core.util.Preconditions (androidx.core isn't served here): the one check the
// code calls, failing with IllegalStateException when its expression is false.
package androidx.core.util;

public final class Preconditions {
    private Preconditions() {}

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
