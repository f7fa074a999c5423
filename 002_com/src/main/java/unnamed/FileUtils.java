/*
 * Path helpers that accept null for existence checks and deletion, plus file creation and MIME
 * lookup by extension.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

/** File helpers by path. */
public final class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isEmpty(String text) {
        return StringUtils.isEmptyOrBlank(text);
    }

    /** Creates the file and its missing parent folders. */
    public static boolean createFile(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // If the parents can't be made, createNewFile throws and the method returns false.
        if (parent != null) parent.mkdirs();
        try {
            // Returns false as well when the file already exists.
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static String getMimeType(String path) {
        String type = URLConnection.guessContentTypeFromName(new File(path).getName());
        // Unknown or missing extensions fall back to the generic binary type.
        return type != null ? type : "application/octet-stream";
    }
}
