/*
 * Holds an archive's central directory entries in a mutable list that is empty at creation.
 */
package zip;

import java.util.ArrayList;
import java.util.List;

public final class FileHeaderList {

    public List<CentralDirectoryHeader> fileHeaders = new ArrayList<>();
}
