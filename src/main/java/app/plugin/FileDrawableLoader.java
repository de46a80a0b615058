/*
 * Loads drawables from the file system by path. It returns null for a null or empty path, for a
 * path that fails the existence check, or for a file that cannot be opened.
 */
package app.plugin;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.archive.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class FileDrawableLoader extends DrawableLoader {

	@Override
	public final Drawable loadDrawable(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		if (FileUtils.isPathExists(filePath)) {
			InputStream is = null;
			try {
				is = new FileInputStream(filePath);
				SoftReference<Drawable> sr = new SoftReference<Drawable>(Drawable.createFromStream(is, "bg"));
				Drawable drawable = sr.get();
				return drawable;
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
