/*
 * Stand-in for the diagnosis engine's package licence tool, which is not part of this source (it belongs to the
 * engine's native side). A licence check stays in force: this stand-in writes no licence and accepts none, so
 * every call refuses. See README.md, "Stand-ins".
 */
package com.draronex.diagnostic.dpack.v1;

public final class PackageTool {

    private PackageTool() {
    }

    /** Writes license.dat for the package under path and serial; the stand-in writes none. */
    public static boolean GenerateLicense(String path, String serialNo) {
        return false;
    }

    /** Checks the package's license.dat against the serial; the stand-in accepts none. */
    public static boolean ValidateLicense(String path, String serialNo) {
        return false;
    }
}
