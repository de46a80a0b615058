/*
 * Uses a temporary folder to check that vehicleDirectories accepts only directories named V
 * followed by digits, and that a plain DirectoryFilter and directories accept only directories.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirectoryFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void vehicleDirectoriesAreVFollowedByDigits() throws Exception {
        File v12 = folder.newFolder("V12");
        File vx = folder.newFolder("Vx1");
        File plain = folder.newFolder("BENZ");
        // V13 matches the name pattern but is a file, so it must be rejected.
        File file = folder.newFile("V13");

        assertTrue(DirectoryFilter.vehicleDirectories.accept(v12));
        assertFalse(DirectoryFilter.vehicleDirectories.accept(vx));
        assertFalse(DirectoryFilter.vehicleDirectories.accept(plain));
        assertFalse(DirectoryFilter.vehicleDirectories.accept(file));

        assertTrue(new DirectoryFilter().accept(plain));
        assertFalse(DirectoryFilter.directories.accept(file));
        // The root holds three folders and one file, so a count of 3 shows the file is filtered
        // out.
        assertEquals(3, folder.getRoot().listFiles(new DirectoryFilter()).length);
    }
}
