/*
 * Builds a map from file extension to MimeTypeEntry out of mime.types style text read from a
 * stream or a file. load joins lines that end in a backslash and passes each complete line to
 * parseLine. parseLine accepts either key=value pairs or a type followed by extensions. Each
 * extension maps to its own entry, and a repeated extension replaces the earlier one.
 */
package mime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class MimeTypeLoader {
    public String filePath;
    /**
     * Keyed by the extension exactly as written, with its case kept.
     */
    public Hashtable<String, MimeTypeEntry> typeMap;

    public final void load(BufferedReader reader) throws IOException {
        String curLine;
        String prevLine = null;
        while ((curLine = reader.readLine()) != null) {
            if (prevLine != null) {
                // Continued text is joined with no separator, so text/html html \ followed by htm
                // gives "text/html html htm"; the space before the backslash is what keeps the
                // words apart.
                curLine = prevLine + curLine;
            }
            int len = curLine.length();
            // a trailing backslash continues the entry on the next line
            if (len > 0 && curLine.charAt(len - 1) == '\\') {
                prevLine = curLine.substring(0, len - 1);
            } else {
                parseLine(curLine);
                prevLine = null;
            }
        }
        // A last line that ends in a backslash is still parsed, without the backslash.
        if (prevLine != null) {
            parseLine(prevLine);
        }
    }

    public final void parseLine(String line) {
        line = line.trim();
        if (line.length() == 0) {
            return;
        }
        if (line.charAt(0) == '#') {
            return;
        }

        // An '=' after the first character selects the key=value form; a line starting with '='
        // falls to the whitespace form.
        if (line.indexOf('=') > 0) {
            LineTokenizer st = new LineTokenizer(line);
            String key;
            String c_type = null;
            while (st.hasMoreTokens()) {
                key = st.nextToken();
                String extn = null;
                // Each key must be followed by an '=' token and a value; otherwise the rest of the
                // line is dropped after logging, though extensions already added stay in the map.
                if (st.hasMoreTokens() && st.nextToken().equals("=") && st.hasMoreTokens()) {
                    extn = st.nextToken();
                }
                if (extn == null) {
                    if (LogSupport.isLoggable()) {
                        LogSupport.log("Bad .mime.types entry: " + line);
                    }
                    return;
                }
                if (key.equals("type")) {
                    c_type = extn;
                } else if (key.equals("exts")) {
                    StringTokenizer st2 = new StringTokenizer(extn, ",");
                    while (st2.hasMoreTokens()) {
                        String ext = st2.nextToken();

                        MimeTypeEntry entry = new MimeTypeEntry(c_type, ext);

                        typeMap.put(ext, entry);
                        if (LogSupport.isLoggable()) {
                            LogSupport.log("Added: " + entry.toString());
                        }
                    }
                }
            }
        } else {
            StringTokenizer st = new StringTokenizer(line);
            if (st.countTokens() == 0) {
                return;
            }
            // Example: "image/jpeg jpg jpeg" maps jpg and jpeg to image/jpeg; a type with no
            // extensions adds nothing.
            String content_type = st.nextToken();
            while (st.hasMoreTokens()) {
                String entry = st.nextToken();

                MimeTypeEntry elem = new MimeTypeEntry(content_type, entry);
                typeMap.put(entry, elem);
                if (LogSupport.isLoggable()) {
                    LogSupport.log("Added: " + elem.toString());
                }
            }
        }
    }

    public MimeTypeLoader(InputStream in) throws IOException {
        typeMap = new Hashtable<String, MimeTypeEntry>();
        // Decoded as ISO-8859-1; the stream is not closed here, and filePath stays null.
        load(new BufferedReader(new InputStreamReader(in, "iso-8859-1")));
    }

    public MimeTypeLoader(String file) throws IOException {
        this.filePath = null;
        this.typeMap = new Hashtable<String, MimeTypeEntry>();
        this.filePath = file;
        File f = new File(this.filePath);
        // FileReader uses the platform default charset, unlike the stream constructor; the reader
        // is closed even when loading fails, and close errors are ignored.
        Reader reader = new FileReader(f);
        try {
            load(new BufferedReader(reader));
        } finally {
            try {
                reader.close();
            } catch (IOException ioex) {
            }
        }
    }
}
