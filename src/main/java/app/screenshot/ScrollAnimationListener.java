package app.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

import screenshot.ScreenshotCapture;

public final class ScrollAnimationListener extends AnimatorListenerAdapter {

    public final ScreenshotCapture owner;

    /**
     * Captures under ScreenshotCapture.lock, so the waiting capture thread sees the new capture
     * before notify wakes it.
     */
    public final void onAnimationEnd(Animator animator) {
        Object lock = ScreenshotCapture.lock;
        synchronized(lock) {
            ScreenshotCapture screenshot = owner;
            screenshot.capture = BitmapUtils.captureView(screenshot.targetView);
            Log.d("j1.a", "主线程滚动截图完毕,环境LongScreenshotRunabable继续工作");
            // Wake the background capture thread waiting on the lock
            lock.notify();
        }
    }

    public final void onAnimationStart(Animator animator) {
    }

    public ScrollAnimationListener(ScreenshotCapture owner) {
        this.owner = owner;
    }
}
