package diagnosis.paths;

/**
 * Builds VIN database paths.
 */
public final class VinDbPaths {

    /**
     * Builds the VIN database directory path.
     */
    public static String buildVinDbPath(String basePath) {
        String path = basePath;
        // "/data/app" gives "/data/app/Diagnosis/vindb", and "/data/app/" gives the same.
        path = path.endsWith("/") ? path + "Diagnosis" + "/" + "vindb" : path + "/" + "Diagnosis" + "/" + "vindb";
        return path;
    }
}
