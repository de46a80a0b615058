package update;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class ZipFileFilter implements FileFilter {

    public static final ZipFileFilter INSTANCE = new ZipFileFilter();

    @Override
    public final boolean accept(File file){
        // Lowercasing with a fixed locale keeps ".ZIP" matching whatever the device locale is.
        return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");
    }
}
