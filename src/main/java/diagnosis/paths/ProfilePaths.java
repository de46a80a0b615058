package diagnosis.paths;

import android.content.Context;

import java.io.File;

/**
 * Manages profile file paths (profile.json, adas.json, client.json, surface.json).
 */
public final class ProfilePaths {

    /**
     * Gets a profile file path for a given filename.
     */
    public static String getProfileFile(Context context, String fileName) {
        // This helper uses "files/profile", while profile.json and surface.json live in
        // "files/Diagnosis/profile".
        String profileDir = context.getFilesDir().getPath() + File.separator + "profile";
        File dir = new File(profileDir);
        // Creates the directory if it is missing. The mkdirs result is not checked.
        if (!dir.isDirectory() || !dir.exists())
            dir.mkdirs();
        return profileDir + File.separator + fileName;
    }

    /**
     * Gets the profile.json path.
     */
    public static String getProfileJsonPath(Context context) {
        // Unlike getProfileFile, this does not create the directory.
        String profileDirPath = buildProfileDirPath(context.getFilesDir().getPath());
        return profileDirPath + "/" + "profile.json";
    }

    /**
     * Gets the adas.json path.
     */
    public static String getAdasJsonPath(Context context) {
        return getProfileFile(context, "adas.json");
    }

    /**
     * Gets the client.json path.
     */
    public static String getClientJsonPath(Context context) {
        return getProfileFile(context, "client.json");
    }

    /**
     * Gets the surface.json path.
     */
    public static String getSurfaceJsonPath(Context context) {
        String profileDirPath = buildProfileDirPath(context.getFilesDir().getPath());
        return profileDirPath + "/" + "surface.json";
    }

    /**
     * Joins a directory and a file name with one separator.
     */
    public static String combine(String directory, String fileName) {
        return directory.endsWith(File.separator) ? directory + fileName : directory + File.separator + fileName;
    }

    /**
     * Builds the profile directory path.
     */
    public static String buildProfileDirPath(String basePath) {
        // "/data/app/files" gives "/data/app/files/Diagnosis/profile", with no double slash.
        String profileDirPath = basePath.endsWith("/")
                ? basePath + "Diagnosis" + "/" + "profile"
                : basePath + "/" + "Diagnosis" + "/" + "profile";
        return profileDirPath;
    }
}
