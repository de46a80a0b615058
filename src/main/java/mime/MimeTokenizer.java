/*
 * Splits a MIME content-type style string into tokens, one per nextToken call. The object is a
 * cursor over input: position advances past each token, while tokenType and tokenValue hold the
 * latest result. The numeric type constants are shared with tokenName for messages. Setting
 * valueMode makes the following reads take a parameter value as raw text up to the next semicolon
 * instead of scanning plain tokens.
 */
package mime;

public final class MimeTokenizer {
    public static final int Start = 1;
    public static final int Unquoted = 2;

    public String input;
    public int length;
    /**
     * Index of the next unread character; length caches input.length() from the constructor.
     */
    public int position;
    // when set, everything up to the next ';' is read as one value
    public boolean valueMode;
    public int tokenType;
    public String tokenValue;

    /**
     * Rejects the MIME special characters, control characters and whitespace, so a run of the
     * remaining characters forms one plain token.
     */
    public static boolean isTokenChar(char ch) {
        return (ch != '(' && ch != ')' && ch != '<' && ch != '>' &&
                ch != '@' && ch != ',' && ch != ';' && ch != ':' &&
                ch != '\\' && ch != '\"' && ch != '/' && ch != '[' &&
                ch != ']' && ch != '?' && ch != '=' && !Character.isISOControl(ch) &&
                !Character.isWhitespace(ch));
    }

    /**
     * Whitespace before a token is skipped; reaching the end gives EOS with a null value, and
     * further calls keep returning EOS.
     */
    public final int nextToken() {
        if (this.position >= this.length) {
            this.tokenType = EOS;
            this.tokenValue = null;
        } else {
            while (this.position < this.length &&
                    Character.isWhitespace(this.input.charAt(this.position))) {
                this.position++;
            }
            if (this.position >= this.length) {
                this.tokenType = EOS;
                this.tokenValue = null;
            } else {
                char ch = this.input.charAt(this.position);

                if (this.valueMode) {
                    // In value mode a leading ';' or '=' still comes back as its own one-character
                    // token.
                    if (ch == ';' || ch == '=') {
                        this.tokenType = ch;
                        this.tokenValue = new Character(ch).toString();
                        this.position++;
                    } else {
                        // A value runs to the next ';' or the end, keeping inner and trailing
                        // spaces; the scan checks only for ';', so a backslash before it does not
                        // stop the value from ending there.
                        int start = this.position;
                        boolean stop = false;
                        while (this.position < this.length && !stop) {
                            if (this.input.charAt(this.position) == ';') {
                                stop = true;
                            } else {
                                this.position++;
                            }
                        }

                        this.tokenType = Unquoted;

                        String value = this.input.substring(start, this.position);
                        int length = value.length();
                        StringBuffer buffer = new StringBuffer();

                        buffer.ensureCapacity(length);

                        // drop backslash escapes
                        for (int i = 0; i < length; i++) {
                            char next = value.charAt(i);
                            // Example: a\"b c becomes a"b c; a backslash as the last character has
                            // nothing after it and is kept.
                            if (next == '\\' && i < length - 1) {
                                next = value.charAt(++i);
                            }

                            buffer.append(next);
                        }

                        this.tokenValue = buffer.toString();
                    }
                } else if (isTokenChar(ch)) {
                    // Example: "text/plain" yields "text", then '/', then "plain", since '/' is
                    // not a token character.
                    int start = this.position;

                    while (this.position < this.length &&
                            isTokenChar(this.input.charAt(this.position))) {
                        this.position++;
                    }

                    this.tokenType = Unquoted;
                    this.tokenValue = this.input.substring(start, this.position);
                } else {
                    // Any other special character, such as '"' or '(', becomes a one-character
                    // Unknown token, so a quoted string is not read as one unit here.
                    if (ch == '/' || ch == ';' || ch == '=') {
                        this.tokenType = ch;
                    } else {
                        this.tokenType = Unknown;
                    }

                    this.tokenValue = new Character(ch).toString();
                    this.position++;
                }
            }
        }
        return this.tokenType;
    }

    public MimeTokenizer(String input) {
        this.input = input;
        this.position = 0;
        this.length = input.length();
        // Start marks that nextToken has not run yet; nothing in this class turns valueMode on, so
        // it changes only through the public field.
        this.tokenType = Start;
        this.tokenValue = "";
        this.valueMode = false;
    }

    public static final int Unknown = 0;
    public static final int EOS = 5;
    /**
     * These three equal the character codes of '/', ';' and '=', which lets nextToken store the
     * character itself as the token type.
     */
    public static final int Slash = 47;
    public static final int Semicolon = 59;
    public static final int Equals = 61;

    /**
     * Names for messages; any value other than the seven constants gives "really unknown".
     */
    public static String tokenName(int tokenType) {
        String name = "really unknown";
        switch (tokenType) {
            case Unknown:
                name = "unknown";
                break;
            case EOS:
                name = "EOI";
                break;
            case Start:
                name = "start";
                break;
            case Unquoted:
                name = "string";
                break;
            case Slash:
                name = "'/'";
                break;
            case Equals:
                name = "'='";
                break;
            case Semicolon:
                name = "';'";
                break;
        }
        return name;
    }
}
