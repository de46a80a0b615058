/*
 * File filters for vehicle data, chosen by mode through two shared instances.
 */
package app.plugin;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public final class VehicleFileFilter implements FileFilter {

    public static final VehicleFileFilter vehicleDirFilter = new VehicleFileFilter(0);
	public static final VehicleFileFilter vehicleFolderFilter = new VehicleFileFilter(1);

    public final int mode;

    public VehicleFileFilter(int mode){
        this.mode = mode;
    }

	@Override
	public final boolean accept(File pathname) {
        switch (mode){
            case 0:
                // Accepts names containing the literal text Vehicles followed by a backslash.
                return pathname.getName().contains("Vehicles\\");
            case 1:
                default:
                    // Any mode except 0 accepts directories whose name starts with v or V.
                    // Locale.ENGLISH keeps the lowercasing independent of device locale.
                    return pathname.isDirectory()&&pathname.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
        }
	}

}
