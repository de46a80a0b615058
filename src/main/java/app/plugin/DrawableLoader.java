/*
 * Abstract source of Drawables, looked up by a name or path string.
 */
package app.plugin;

import android.graphics.drawable.Drawable;

public abstract class DrawableLoader {
	public abstract Drawable loadDrawable(String pathOrName);
}
