/*
 * Builds and unwraps the Object-encoded results of Result.
 */
package app.result;

import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
    public static final Object createFailure(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return new Result.Failure(exception);
    }

    public static final void throwOnFailure(Object value) {
        try {
            // Any value other than a Failure returns normally. A Failure's exception, checked or
            // not, is rethrown unchanged through sneakyThrow.
            if (value instanceof Result.Failure) throw ((Result.Failure)value).exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
