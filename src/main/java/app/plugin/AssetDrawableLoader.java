/*
 * Loads drawables from the app's assets under the start-anim folder and decodes each named file
 * into a Drawable.
 */
package app.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public final class AssetDrawableLoader extends DrawableLoader {
	public Context context;
	public AssetDrawableLoader(Context context){
		this.context = context;
	}
	
	@Override
	public final Drawable loadDrawable(String fileName) {
		// Any IOException, such as a missing asset, is printed and the method returns null. The
		// stream is closed either way.
		try (InputStream is = context.getResources().getAssets().open("start-anim"+File.separator+fileName)){
			SoftReference<Drawable> sr = new SoftReference<Drawable>(Drawable.createFromStream(is, "bg"));
			Drawable drawable = sr.get();
			return drawable;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

}
