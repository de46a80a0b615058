package app.diagnostic.packages;

import java.io.File;
import java.util.Comparator;

/**
 * Orders "v"-prefixed version folders by the number after the first character, highest first. For
 * example, v2.1 sorts before v1.5. If either name fails to parse, o1 is placed first.
 */
public final class VersionDirComparator implements Comparator<File> {
    public static final VersionDirComparator INSTANCE = new VersionDirComparator();

    @Override
    public final int compare(File o1, File o2) {
        boolean b;
        try {
            b = Float.parseFloat(o1.getName().substring(1)) > Float.parseFloat(o2.getName().substring(1));
        } catch (Exception e) {
            b = true;
        }
        return b ? -1 : 1;
    }
}
