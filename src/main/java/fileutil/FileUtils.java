/*
 * Static file helpers: finding sibling files that share a base name, applying a packed permission
 * byte array to a path, and checking for a trailing path separator. applyPermissions picks its
 * branch from the os.name property. On Windows it sets DOS attributes from the first byte; on
 * macOS or Linux it builds a POSIX permission set from bytes 2 and 3; elsewhere it changes
 * nothing. IOExceptions while setting attributes are swallowed, so the caller is never told about
 * a failed update.
 */
package fileutil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.lingala.zip4j.util.BitUtils;

public final class FileUtils {
    /**
     * Splits at the last dot, so "data.z01" has base "data" and matches "data.zip" and "data.z01".
     * A name with no dot matches siblings named with it plus a dot, but not itself. Results are
     * sorted by path, and a failed listing gives an empty array.
     */
    public static File[] listSameBaseFiles(File file) {
        final String name = file.getName();
        final int index = name.lastIndexOf(".");
        final String base = index != -1 ? name.substring(0, index) : name;
        final File[] files = file.getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith((base + "."));
            }
        });
        if (files == null) {
            return new File[0];
        } else {
            Arrays.sort(files);
            return files;
        }
    }

    public static void applyPermissions(Path path, byte[] permission_bytes) {

        // Null or empty input changes nothing.
        if (permission_bytes == null || permission_bytes.length == 0) return;

        if (System.getProperty("os.name").toLowerCase().contains("win")) {

            // A zero first byte leaves the DOS attributes untouched. Otherwise bits 0, 1, 2 and 5
            // set read-only, hidden, system and archive, and each attribute is cleared when its
            // bit is 0.
            if (permission_bytes[0] != 0) {

                DosFileAttributeView view = Files.getFileAttributeView(path, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);

                if (view != null) {

                    try {
                        view.setReadOnly(BitUtils.isBitSet(permission_bytes[0], 0));
                        view.setHidden(BitUtils.isBitSet(permission_bytes[0], 1));
                        view.setSystem(BitUtils.isBitSet(permission_bytes[0], 2));
                        view.setArchive(BitUtils.isBitSet(permission_bytes[0], 5));
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        } else if (System.getProperty("os.name").toLowerCase().contains("mac") ||
                System.getProperty("os.name").toLowerCase().contains("nux")) {

            // Needs at least four bytes. Bytes 2 and 3 read as a little-endian value whose low
            // nine bits are rwxrwxrwx, so owner read is byte 3 bit 0 and the rest run down byte 2
            // from bit 7. For example, byte 2 of 0xED with byte 3 of 0x01 gives rwxr-xr-x. The new
            // set replaces the file's existing permissions.
            if (permission_bytes[2] != 0 || permission_bytes[3] != 0) {

                try {

                    Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
                    addPermissionIfBit(permission_bytes[3], 0, permissions,
                            PosixFilePermission.OWNER_READ);
                    addPermissionIfBit(permission_bytes[2], 7, permissions,
                            PosixFilePermission.OWNER_WRITE);
                    addPermissionIfBit(permission_bytes[2], 6, permissions,
                            PosixFilePermission.OWNER_EXECUTE);
                    addPermissionIfBit(permission_bytes[2], 5, permissions,
                            PosixFilePermission.GROUP_READ);
                    addPermissionIfBit(permission_bytes[2], 4, permissions,
                            PosixFilePermission.GROUP_WRITE);
                    addPermissionIfBit(permission_bytes[2], 3, permissions,
                            PosixFilePermission.GROUP_EXECUTE);
                    addPermissionIfBit(permission_bytes[2], 2, permissions,
                            PosixFilePermission.OTHERS_READ);
                    addPermissionIfBit(permission_bytes[2], 1, permissions,
                            PosixFilePermission.OTHERS_WRITE);
                    addPermissionIfBit(permission_bytes[2], 0, permissions,
                            PosixFilePermission.OTHERS_EXECUTE);
                    Files.setPosixFilePermissions(path, permissions);

                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Adds permissionToAdd to the caller's set only when the bit at bitIndex is set, changing the
     * set in place.
     */
    public static void addPermissionIfBit(byte permissionsByte, int bitIndex,
                                          Set<PosixFilePermission> permissions, PosixFilePermission permissionToAdd) {
        if (BitUtils.isBitSet(permissionsByte, bitIndex)) {
            permissions.add(permissionToAdd);
        }
    }

    /**
     * Accepts both forward and back slashes whatever the platform.
     */
    public static boolean endsWithSeparator(String path) {
        return path.endsWith("/") || path.endsWith("\\");
    }
}
