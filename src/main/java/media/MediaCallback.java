package media;

import android.content.Intent;

/**
 * Starts the camera and album pickers for UriPathResolver, so that their results come back to the
 * plugin (request codes 1987 and 1988). JavascriptEventBridge is the one implementation.
 */
public interface MediaCallback {
    void launchActivityForResult(Intent intent, int requestCode);
}
