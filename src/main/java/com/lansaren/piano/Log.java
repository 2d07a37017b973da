/*
 * Mirrors logcat output into a per-day file. init fixes the file once, and every d or e call then
 * appends one timestamped line through the shared synchronized write.
 */
package com.lansaren.piano;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * android.util.Log, plus a copy of every line in a file of the app's files folder once init has
 * run. The file's name is the config's prefix and the day, for example "main_20260101.log".
 */
public class Log {
    private static File sLogFile = null;

    /**
     * The day is read only here, so lines written after midnight stay in the file chosen at init
     * until init runs again.
     */
    public static synchronized void init(Context context, LogConfig config) {
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        sLogFile = new File(context.getFilesDir(), config.filePrefix + "_" + day + ".log");
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
        write("D", tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        // Before init no file is set, and lines go only to logcat.
        if (sLogFile == null) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode for each line and closed at once. A line looks like
        // "12:03:04.567 D/FirestoreHelper: setDoc ...".
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.e("Log", "cannot write " + sLogFile, e);
        }
    }
}
