/*
 * Logs to logcat under a tag naming the calling class and line, and optionally appends the same
 * entry to a text file. Each level method checks its static switch, takes the caller's frame from
 * getCallerElement, builds the tag with buildTag and logs. With isWriteToFile set, it also calls
 * writeLogFile on logDir(). writeLogFile checks storage, deletes the file once it passes 10 MB,
 * creates it through ensureFileExists and appends one line. All settings are public static fields
 * shared by the whole process.
 */
package app.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class LogUtils {

    /**
     * Joined to "log/" with no separator, so it should end in "/": a base of "files/" gives
     * "files/log/".
     */
    public static String baseDir;
    /**
     * The log folder under baseDir, read when a log is written, so a baseDir assigned later is the
     * one used.
     */
    public static String logDir() {
        return baseDir + "log/";
    }

    /**
     * Switch.
     */
    public static boolean warnSwitch = false;
    /**
     * Every level is off by default. Its log methods return at once until the matching switch is
     * set to true.
     */
    public static boolean verboseSwitch = false;
    public static boolean infoSwitch = false;
    public static boolean debugSwitch = false;
    public static boolean errorSwitch = false;

    /**
     * Whether to write logs to files.
     */
    public static boolean isWriteToFile = false;

    /**
     * Holds one Formatter bound to its own StringBuilder. formatBuffer gives each thread its own
     * instance.
     */
    public static class FormatBuffer {
        public StringBuilder sb = new StringBuilder();
        public Formatter formatter = new Formatter(sb);
    }

    public static final ThreadLocal<FormatBuffer> formatBuffer = new ThreadLocal<FormatBuffer>() {

        @Override
        public FormatBuffer initialValue() {
            // Runs on a thread's first get(), so each thread builds its buffer only once.
            return new FormatBuffer();
        }

    };

    /**
     * Create the file if it does not exist.
     */
    public static void ensureFileExists(String filePath) {
        // The path must contain "/". Otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String folderPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File file = new File(filePath);
        File folder = new File(folderPath);
        // Only a missing file is created. A failed createNewFile is printed and not thrown.
        if (!file.exists()) {
            // mkdirs does no harm when the folder already exists, and its result is not checked.
            folder.mkdirs();
            try {
                boolean is = file.createNewFile();
                Log.i("LogUtils", "createResult>>>" + is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Print the error information.
     */
    public static void logError(String msg) {
        // The switch is checked first, so no stack is walked and nothing is written while it is
        // off.
        if (!errorSwitch)
            return;
        // Must be called straight from this method for getCallerElement's fixed index to land on
        // the caller.
        StackTraceElement caller = getCallerElement();
        String tag = buildTag(caller);
        Log.e(tag, msg);
        if (isWriteToFile) {
            writeLogFile(logDir(), tag, msg);
        }
    }

    /**
     * Print the error information.
     */
    public static void logErrorTagged(String tag, String msg) {
        if (!errorSwitch)
            return;
        StackTraceElement caller = getCallerElement();
        // Both logcat and the file get the combined tag "<built tag> | <tag>".
        String out = buildTag(caller);
        Log.e(out + " | " + tag, msg);
        if (isWriteToFile) {
            writeLogFile(logDir(), out + " | " + tag, msg);
        }
    }

    @SuppressLint("DefaultLocale")
    public static String buildTag(StackTraceElement caller) {
        String adjClz = caller.getClassName();
        // Keeps the text after the last dot. A name without a dot gives index 0 and is kept whole.
        String ts = adjClz.substring(adjClz.lastIndexOf(".") + 1);
        int lineNo = caller.getLineNumber();
        final String lineFmt = lineNo < 100 ? "(Line: %d)" : "(Line:%d)";
        return "PgyManager:" + ts + String.format(lineFmt, lineNo);
    }

    /**
     * Print information.
     */
    public static void logInfo(String msg) {
        if (!infoSwitch)
            return;
        StackTraceElement caller = getCallerElement();
        String tag = buildTag(caller);
        Log.i(tag, msg);
        if (isWriteToFile) {
            writeLogFile(logDir(), tag, msg);
        }
    }

    /**
     * Print information.
     */
    public static void logInfoTagged(String tag, String msg) {
        if (!infoSwitch)
            return;
        StackTraceElement caller = getCallerElement();
        String out = buildTag(caller);
        Log.i(out + " | " + tag, msg);
        if (isWriteToFile) {
            writeLogFile(logDir(), out + " | " + tag, msg);
        }
    }

    /**
     * Check whether external storage is mounted or present.
     */
    public static boolean checkSDCard() {
        String flag = Environment.MEDIA_MOUNTED;
        // Either a mounted state or an existing external directory is enough to go on.
        return Environment.getExternalStorageState().equals(flag)
                || Environment.getExternalStorageDirectory().exists();
    }

    /**
     * Writing to file.
     */
    public static void writeLogFile(String fileDir, String tag, String msg) {
        // If external storage is neither mounted nor present, the entry is dropped without notice.
        if (!checkSDCard())
            return;
        Date nowtime = new Date();
        // A new formatter is made per write, since SimpleDateFormat is not safe to share across
        // threads.
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
        String needWriteFile = format.format(nowtime);
        // fileDir is joined directly, so it needs its trailing "/", which logDir() supplies.
        String path = fileDir + "log.txt";
        File file = new File(path);
        if (file.exists()) {
            // Above 10 MB (10,485,760 bytes) the file is deleted and the next write starts a new
            // one, so only one generation is kept.
            if (file.length() > 1024 * 1024 * 10) {
                {
                    boolean is = file.delete();
                    Log.i("LogUtils", "deleteResult>>>" + is);
                }
            }
        }
        // Checked again so that a file just deleted for size, or never made, is created before
        // writing.
        if (!file.exists()) {
            ensureFileExists(path);
        }
        BufferedWriter bw = null;
        try {
            // Append mode adds to the end of the file, and the writer uses the platform's default
            // charset.
            bw = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true)));
            // Each entry is one CRLF-terminated line holding the timestamp, tag and message,
            // separated by spaces. The file is opened in append mode.
            bw.write(needWriteFile + " " + tag + " " + msg + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing flushes the buffered line. It runs in finally so the file is released even
            // when the write fails.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static StackTraceElement getCallerElement() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 4 assumes exactly one logging method sits between the real caller and this method.
        // An extra wrapper in between shifts the reported frame.
        return elements[4];
    }
}
