/*
 * Reports whether debug mode is on. This is decided once, at construction, by whether
 * Diagnosis/debug.txt exists in the app's external files directory, so creating or deleting the
 * file later doesn't change an instance that already exists.
 */
package app.util;

import appcontext.AppContextHolder;


import java.io.File;

public final class DebugFlag
{
	public boolean enabled;
	
	public DebugFlag()
	{
		enabled = false;

		String debugPath = AppContextHolder.getContext().getExternalFilesDir(null) 
			+ File.separator + "Diagnosis" + File.separator + "debug.txt";
		enabled = new File(debugPath).exists();
	}
	
	/** The same instance under the name most callers use. */
	public static final class Holder {
	    public static final DebugFlag INSTANCE = DebugFlagHolder.INSTANCE;
	}

	public static final class DebugFlagHolder
	{
		/**
		 * Built lazily on the first access to DebugFlagHolder.
		 */
		public static final DebugFlag INSTANCE = new DebugFlag();
	}
}
