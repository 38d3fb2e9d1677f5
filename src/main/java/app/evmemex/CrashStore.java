/*
 * Records the last uncaught crash of the process to one text file in app-private storage, and lets
 * other code check for it, read it back and delete it. install wraps whatever default handler is
 * already set, so a crash first goes to writeCrash and is then passed on. Writing and reading both
 * go through file(), so they always agree on the path. The file is overwritten on each crash, so
 * at most one report exists at a time.
 */
package app.evmemex;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps the most recent uncaught crash in a small file in internal storage, in a
 * human-readable form: light device info plus the plain stack trace.
 */
public final class CrashStore {

    public static final String CRASH_FILE = "evmemex_last_crash.txt";

    private CrashStore() { }

    /**
     * Install a process-wide uncaught-exception handler that records the crash to
     * internal storage, then delegates to whatever handler was previously
     * installed, if any.
     */
    public static void install(Context appCtx) {
        // The application context is kept instead of the passed one, so the handler never holds on
        // to a shorter-lived context such as an activity.
        final Context ac = appCtx.getApplicationContext();
        // Captured before the replacement is installed, so the new handler can chain to it;
        // calling install twice makes the second handler chain to the first.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // Written before delegating, because the earlier handler may end the process
                    // and nothing after it would run.
                    writeCrash(ac, e);
                } catch (Exception ignored) {
                    // never let crash-recording throw
                }
                if (prev != null) {
                    prev.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Builds the report in memory first: a header, device model and OS release, the time in epoch
     * milliseconds, then the full stack trace including causes. Only then does it open the file.
     */
    static void writeCrash(Context c, Throwable e) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Evmemex Secure crash\n");
        // Build fields are read in their own try, so a failure there drops only the device lines
        // and the stack trace is still saved.
        try {
            sb.append("model=").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("release=").append(Build.VERSION.RELEASE)
                    .append(" sdk=").append(Build.VERSION.SDK_INT).append("\n");
        } catch (Exception ignored) { /* best effort */ }
        sb.append("time=").append(System.currentTimeMillis()).append("\n");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        sb.append(sw.toString());
        File f = file(c);
        FileOutputStream fos = null;
        try {
            // append=false truncates the file, so only the newest crash survives.
            fos = new FileOutputStream(f, false);
            fos.write(sb.toString().getBytes("UTF-8"));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) { /* ignore */ }
            }
        }
    }

    public static File file(Context c) {
        return new File(c.getFilesDir(), CRASH_FILE);
    }

    public static boolean hasCrash(Context c) {
        File f = file(c);
        // An empty file counts as no crash, so a write that failed after creating the file is not
        // offered to the user.
        return f.exists() && f.length() > 0;
    }

    public static String readCrash(Context c) throws IOException {
        File f = file(c);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            // Sized from the length seen now; a file that grows while reading is cut at this size.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            // read may return fewer bytes than asked for, so it loops until the buffer is full or
            // end of stream.
            while (off < buf.length) {
                int n = fis.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            // Decodes only the off bytes actually read, so a file that shrank yields a shorter
            // string instead of trailing zero bytes.
            return new String(buf, 0, off, "UTF-8");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) { /* ignore */ }
            }
        }
    }

    public static void clear(Context c) {
        File f = file(c);
        // The result of delete is ignored; a file that could not be removed still shows up in
        // hasCrash.
        if (f.exists()) f.delete();
    }
}
