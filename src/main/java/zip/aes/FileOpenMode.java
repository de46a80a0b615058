/*
 * Pairs read and write modes with the mode strings r and rw, which RandomAccessFile takes.
 */
package zip.aes;

public enum FileOpenMode {
    READ("r"),
    WRITE("rw");
    
    FileOpenMode(String moderString) {
        this.value = moderString;
    }

    private String value;
    
    public final String getValue() {
        return value;
    }
}
