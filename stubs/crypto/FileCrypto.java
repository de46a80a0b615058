/*
 * Stand-in for the decryption of the vendor's encrypted ZOO data files, whose format and key are the vendor's and
 * are not part of this source. It decrypts nothing: every call reports failure, which DiagnosticRunner logs before
 * it goes on. See README.md, "Stand-ins".
 */
package crypto;

import android.util.Log;

public final class FileCrypto {

    private FileCrypto() {
    }

    /** Decrypts the file at source into target; the stand-in writes nothing and returns false. */
    public static boolean decryptFile(String source, String target) {
        Log.w("FileCrypto", "no decryption for " + source + " (vendor format not available)");
        return false;
    }
}
