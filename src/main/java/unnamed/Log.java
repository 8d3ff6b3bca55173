package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The SDK's log facade over android.util.Log. A message is formatted with String.format only when
 * arguments are given, so a message holding a lone '%' is logged as it is.
 */
public final class Log {

    private Log() {
    }

    /**
     * Prepares logging when the SDK starts; android.util.Log needs no set-up, so nothing is done.
     */
    public static void init() {
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0 || message == null) {
            return String.valueOf(message);
        }
        return String.format(message, args);
    }

    /** Debug message. */
    public static void debug(String tag, String message, Object... args) {
        android.util.Log.d(tag, format(message, args));
    }

    /** Informational message. */
    public static void info(String tag, String message, Object... args) {
        android.util.Log.i(tag, format(message, args));
    }

    /** Warning. */
    public static void warn(String tag, String message, Object... args) {
        android.util.Log.w(tag, format(message, args));
    }

    /** Error. */
    public static void error(String tag, String message, Object... args) {
        android.util.Log.e(tag, format(message, args));
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
