/*
 * Attaches one throwable as suppressed to another through Throwable.addSuppressed, looked up once
 * by reflection so the call becomes a no-op where the method is absent. The lookup sits in a
 * nested holder class, so it runs only when addSuppressed first reads the method. Anything thrown
 * along the way is rethrown unchecked.
 */
package throwable;

import java.lang.reflect.Method;

import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppressor {

    /**
     * Holder idiom: the JVM runs the static block once and thread-safely, the first time
     * addSuppressedMethod is read.
     */
    public static final class AddSuppressedHolder {
        // Throwable.addSuppressed(Throwable) looked up reflectively; null where the platform lacks it
        public static final Method addSuppressedMethod;

        static {
            Method method;
            Method[] throwableMethods = Throwable.class.getMethods();
            Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
            int length = throwableMethods.length;
            int i = 0;
            // Scans the public methods for addSuppressed taking exactly one Throwable; if none
            // matches, the loop ends with method set to null.
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = throwableMethods[i];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
                    if (parameterTypes.length == 1 && Intrinsics.areEqual(parameterTypes[0], Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;
            int length2 = throwableMethods.length;
            for (int i2 = 0; i2 < length2 && !Intrinsics.areEqual(throwableMethods[i2].getName(), "getSuppressed"); i2++) {
            }
        }
    }

    /**
     * Null arguments fail the Kotlin checks, and errors from the reflective call, such as an
     * InvocationTargetException wrapping addSuppressed's own exception, are passed on unchanged
     * through sneakyThrow.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = AddSuppressedHolder.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
