package app.diagnostic.packages;

import java.io.File;
import java.util.Comparator;

/**
 * Orders "v"-prefixed version folders by the number after the first character, highest first. For
 * example, v2.1 sorts before v1.5. Names that fail to parse sort after all others.
 */
public final class VersionDirComparator implements Comparator<File> {
    public static final VersionDirComparator INSTANCE = new VersionDirComparator();

    @Override
    public final int compare(File o1, File o2) {
        return Float.compare(version(o2), version(o1));
    }

    private static float version(File f) {
        try {
            return Float.parseFloat(f.getName().substring(1));
        } catch (Exception e) {
            return Float.NEGATIVE_INFINITY;
        }
    }
}
