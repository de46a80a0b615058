package diagnosis.paths;

/**
 * Builds VDB (vehicle database) paths.
 */
public final class VdbPaths {

    /**
     * Builds the VDB directory path.
     */
    public static String buildVdbPath(String basePath) {
        String path = basePath;
        // "/data/app" gives "/data/app/Diagnosis/vdb", and "/data/app/" gives the same.
        path = path.endsWith("/") ? path + "Diagnosis" + "/" + "vdb" : path + "/" + "Diagnosis" + "/" + "vdb";
        return path;
    }
}
