/*
 * Path of main.resource in the external log directory, set when the class loads.
 */
package app.storage;

import java.io.File;

import diagnosis.paths.AppLogPaths;

public final class ResourcePaths {
    public static String mainResourcePath = AppLogPaths.getExternalLogPath() + File.separator + "main.resource";
}
