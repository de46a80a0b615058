/*
 * Filters directory listings in one of two modes chosen at construction. Mode 0 accepts any
 * directory. Every other mode accepts only directories named "V" followed by text that
 * NumberUtils.isNumeric accepts, such as "V12". The two shared instances cover both modes, and the
 * no-argument constructor defaults to 0.
 */
package app.profile;

import com.draronex.diagnostic.common.NumberUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * 文件夹过滤器
 */
public final class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        switch (mode) {
            case 0:
                return file.isDirectory();
            default:
                // Any mode other than 0 lands here. The "V" test is case-sensitive, so "v12" is
                // rejected.
                return file.isDirectory() && file.getName().startsWith("V")
                        && NumberUtils.isNumeric(file.getName().substring(1));
        }
    }

    /**
     * 过滤所有文件夹
     */
    public static final DirectoryFilter directories = new DirectoryFilter(0);

    /**
     * 过滤以V开头、后接数字的文件夹
     */
    public static final DirectoryFilter vehicleDirectories = new DirectoryFilter(1);

    public DirectoryFilter() {
        this(0);
    }

    public DirectoryFilter(int mode) {
        this.mode = mode;
    }

    public final int mode;
}
