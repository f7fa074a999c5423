/*
 * Static helpers for files named by path: existence, size, rename and delete, plus an Android info
 * log. exists, length and deleteFile treat a null path as no file.
 */
package unnamed;

import android.util.Log;

import java.io.File;

/** Plain file checks by path, a null path counting as no file. */
public final class PlainFiles {

    public static boolean exists(String path) {
        return path != null && new File(path).isFile();
    }

    public static long length(String path) {
        // A null path gives 0, as File.length also does for a missing file.
        return path == null ? 0L : new File(path).length();
    }

    public static boolean rename(String from, String to) {
        File target = new File(to);
        target.getParentFile().mkdirs();
        return new File(from).renameTo(target);
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
