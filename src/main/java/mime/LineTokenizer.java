package mime;

import java.util.NoSuchElementException;

/**
 * Splits one line of a mime.types file into tokens: words separated by whitespace, "=" as a token
 * of its own, and double-quoted strings (without the quotes; a backslash escapes the next
 * character).
 */
public final class LineTokenizer {
    private static final String SINGLES = "=";

    private final String line;
    private final int length;
    private int position;

    public LineTokenizer(String line) {
        this.line = line;
        this.length = line.length();
        this.position = 0;
    }

    private void skipWhitespace() {
        while (position < length && Character.isWhitespace(line.charAt(position))) {
            position++;
        }
    }

    public final boolean hasMoreTokens() {
        skipWhitespace();
        return position < length;
    }

    public final String nextToken() {
        skipWhitespace();
        if (position >= length) {
            throw new NoSuchElementException();
        }
        int start = position;
        char c = line.charAt(start);
        if (c == '"') {
            StringBuilder quoted = new StringBuilder();
            position++;
            while (position < length) {
                c = line.charAt(position++);
                if (c == '\\' && position < length) {
                    quoted.append(line.charAt(position++));
                } else if (c == '"') {
                    return quoted.toString();
                } else {
                    quoted.append(c);
                }
            }
            // An unterminated quote runs to the end of the line.
            return quoted.toString();
        }
        if (SINGLES.indexOf(c) >= 0) {
            position++;
        } else {
            while (position < length && SINGLES.indexOf(line.charAt(position)) < 0
                    && !Character.isWhitespace(line.charAt(position))) {
                position++;
            }
        }
        return line.substring(start, position);
    }
}
