package app.archive;

/**
 * URL helpers.
 */
public final class UrlUtils {

    /**
     * The last path segment of the URL, without query or fragment; e.g.
     * "http://host/bin/a.bin?x=1" gives "a.bin".
     */
    public static String getFileName(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
