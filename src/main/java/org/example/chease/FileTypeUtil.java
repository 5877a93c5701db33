package org.example.chease;

import java.util.Locale;

/** File-type checks by file name extension. */
final class FileTypeUtil {

    private FileTypeUtil() {
    }

    /** The lower-case extension, "" when there is none. */
    static String extension(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isImageFilename(String filename) {
        switch (extension(filename)) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "bmp":
                return true;
            default:
                return false;
        }
    }

    /** Images and PDFs open in the in-app viewer; other files are saved to Downloads. */
    static boolean isPreviewable(String filename) {
        return isImageFilename(filename) || "pdf".equals(extension(filename));
    }
}
