/*
 * Stand-in for the ru.noties:debug logging library, which no reachable registry serves: only the
 * members PopOff calls. Messages go to the output given to init(); a String first argument with
 * further arguments is a format.
 */
package ru.noties.debug;

public abstract class Debug {

    private static volatile DebugOutput output;

    public interface DebugOutput {
        void log(int priority, Throwable throwable, String message);
    }

    public static void init(DebugOutput debugOutput) {
        output = debugOutput;
    }

    public static void i(Object... args) {
        log(android.util.Log.INFO, null, args);
    }

    public static void i(Throwable throwable, Object... args) {
        log(android.util.Log.INFO, throwable, args);
    }

    public static void d(Object... args) {
        log(android.util.Log.DEBUG, null, args);
    }

    public static void d(Throwable throwable, Object... args) {
        log(android.util.Log.DEBUG, throwable, args);
    }

    public static void e(Object... args) {
        log(android.util.Log.ERROR, null, args);
    }

    public static void e(Throwable throwable, Object... args) {
        log(android.util.Log.ERROR, throwable, args);
    }

    private static void log(int priority, Throwable throwable, Object[] args) {
        final DebugOutput out = output;
        if (out != null) {
            out.log(priority, throwable, message(args));
        }
    }

    private static String message(Object[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        if (args.length > 1 && args[0] instanceof String && ((String) args[0]).contains("%")) {
            final Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            try {
                return String.format((String) args[0], rest);
            } catch (java.util.IllegalFormatException e) {
                // logged as plain words below
            }
        }
        final StringBuilder builder = new StringBuilder();
        for (Object arg : args) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(arg);
        }
        return builder.toString();
    }

    private Debug() {
    }
}
