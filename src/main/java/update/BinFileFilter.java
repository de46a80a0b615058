package update;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;

public final class BinFileFilter implements FileFilter {


    public static final BinFileFilter INSTANCE = new BinFileFilter();

    @Override
    public final boolean accept(File pathname) {
        // Only all-lowercase ".bin" or all-uppercase ".BIN" match; mixed case such as ".Bin" does
        // not.
        return pathname != null &&
                pathname.isFile() &&
                !TextUtils.isEmpty(pathname.getName()) &&
                (pathname.getName().endsWith(".bin") ||
                pathname.getName().endsWith(".BIN"));
    }
}
