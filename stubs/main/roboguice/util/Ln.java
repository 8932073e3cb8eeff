// Stands in for roboguice.util.Ln as the program had it: RoboGuice 2's logger (a static config
// made from the Application, format arguments, the stack trace after a Throwable's message) with
// the program's own additions, which no served RoboGuice has: config.forceErrorLog (every line
// goes to the log at error priority, for devices that drop lower ones) and an in-memory history
// of the last inMemoryLog lines, of every level, for getLogHistory (0 keeps none).
package roboguice.util;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Ln {
    public static BaseConfig config = new BaseConfig();
    public static volatile int inMemoryLog = 0;

    private static final ArrayDeque<String> history = new ArrayDeque<>();

    private Ln() {
    }

    public static class BaseConfig {
        public int minimumLogLevel = Log.VERBOSE;
        public String scope = "";
        public boolean forceErrorLog = false;

        protected BaseConfig() {
        }

        public BaseConfig(Application context) {
            scope = context.getPackageName().toUpperCase(Locale.ROOT);
            minimumLogLevel = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    ? Log.VERBOSE : Log.INFO;
        }
    }

    public static int v(Object s1, Object... args) {
        return log(Log.VERBOSE, null, s1, args);
    }

    public static int d(Object s1, Object... args) {
        return log(Log.DEBUG, null, s1, args);
    }

    public static int d(Throwable t, Object s1, Object... args) {
        return log(Log.DEBUG, t, s1, args);
    }

    public static int i(Object s1, Object... args) {
        return log(Log.INFO, null, s1, args);
    }

    public static int i(Throwable t, Object s1, Object... args) {
        return log(Log.INFO, t, s1, args);
    }

    public static int w(Object s1, Object... args) {
        return log(Log.WARN, null, s1, args);
    }

    public static int e(Throwable t) {
        return log(Log.ERROR, null, Log.getStackTraceString(t));
    }

    public static int e(Object s1, Object... args) {
        return log(Log.ERROR, null, s1, args);
    }

    public static int e(Throwable t, Object s1, Object... args) {
        return log(Log.ERROR, t, s1, args);
    }

    /**
     * The kept lines, oldest first, each ending in a newline.
     */
    public static List<String> getLogHistory() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    private static int log(int priority, Throwable t, Object s1, Object... args) {
        String s = String.valueOf(s1);
        String message = args.length > 0 ? String.format(s, args) : s;
        if (t != null) {
            message = message + '\n' + Log.getStackTraceString(t);
        }
        message = Thread.currentThread().getName() + " " + message;
        BaseConfig c = config;
        int rows = inMemoryLog;
        if (rows > 0) {
            String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date()) + " "
                    + "VDIWE".charAt(priority - Log.VERBOSE) + "/" + c.scope + ": " + message + "\n";
            synchronized (history) {
                history.addLast(line);
                while (history.size() > rows) {
                    history.removeFirst();
                }
            }
        }
        if (priority < c.minimumLogLevel) {
            return 0;
        }
        return Log.println(c.forceErrorLog ? Log.ERROR : priority, c.scope, message);
    }
}
