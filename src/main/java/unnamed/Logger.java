/*
 * Mirrors each message to logcat and appends it to a text file, one line per call in the form
 * "time level/tag: message". The file is the one getLogFile names, so the settings screen can
 * delete it and the next log call recreates it. Writing is synchronized, so lines from different
 * threads are written one at a time. Any failure to write only produces a logcat warning.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and appends each line to one log file in the app's external files folder.
 */
public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        append("I", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        append("D", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        append("W", tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        append("V", tag, msg);
    }

    /**
     * The log file, in the folder that getExternalFilesDir("") gives; null without external
     * storage.
     */
    public static File getLogFile(Context context) {
        File dir = context.getExternalFilesDir("");
        // A null folder means no external storage; append and the settings screen both treat that
        // as no log file.
        return dir == null ? null : new File(dir, "toastnotifier.log");
    }

    private static synchronized void append(String level, String tag, String msg) {
        try {
            // The callers pass no context, so the running application is asked for.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            // With no application yet or no external storage, the file line is dropped silently;
            // logcat already has the message.
            File file = app == null ? null : getLogFile(app);
            if (file == null) {
                return;
            }
            // Locale.US keeps the timestamp digits and format the same whatever the device
            // language.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // true appends. The writer is closed after each line, so the file is complete whenever
            // it is read or deleted.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            }
        } catch (IOException | ReflectiveOperationException e) {
            // Goes straight to logcat under its own tag rather than through w(), which would try
            // the file again.
            Log.w("Logger", "log file not written: " + e);
        }
    }
}
