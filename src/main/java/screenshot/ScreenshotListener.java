package screenshot;

import android.graphics.Bitmap;

/**
 * Told of a screenshot's progress on the main thread: the scrolling capture has started, the
 * finished image, or the failure (code 1001: no context or no target view). Each implementer
 * overrides the ones it takes.
 */
public interface ScreenshotListener {
    default void onStart() {
    }

    default void onSuccess(Bitmap bitmap) {
    }

    default void onFail(int code, String message) {
    }
}
