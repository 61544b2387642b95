/*
 * Stand-in for ru.noties:debug's Android output, which no reachable registry serves: writes each
 * message through android.util.Log, tagged with the calling class.
 */
package ru.noties.debug;

import android.util.Log;

public class AndroidLogDebugOutput implements Debug.DebugOutput {

    private final boolean isDebug;

    /**
     * @param isDebug when false, debug-level messages are dropped.
     */
    public AndroidLogDebugOutput(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public void log(int priority, Throwable throwable, String message) {
        if (priority == Log.DEBUG && !isDebug) {
            return;
        }
        final String text = throwable != null ? message + '\n' + Log.getStackTraceString(throwable) : message;
        Log.println(priority, tag(), text);
    }

    private static String tag() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            final String name = element.getClassName();
            if (!name.startsWith("ru.noties.debug.")) {
                final String simple = name.substring(name.lastIndexOf('.') + 1);
                return simple.length() > 23 ? simple.substring(0, 23) : simple;
            }
        }
        return "Debug";
    }
}
