package app.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;

public final class ScrollAnimationListener extends AnimatorListenerAdapter {

    public final LongScreenshot owner;

    /**
     * Captures under LongScreenshot.lock, so the waiting capture thread sees the new capture
     * before notify wakes it.
     */
    public final void onAnimationEnd(Animator animator) {
        Object lock = LongScreenshot.lock;
        synchronized(lock) {
            LongScreenshot screenshot = owner.screenshotRunnable.this$0;
            screenshot.capture = BitmapUtils.captureView(screenshot.scrollView);
            Log.d("j1.a", "主线程滚动截图完毕,环境LongScreenshotRunabable继续工作");
            // Wake the background capture thread waiting on the lock
            lock.notify();
        }
    }

    public final void onAnimationStart(Animator animator) {
    }

    public ScrollAnimationListener(LongScreenshot owner) {
        this.owner = owner;
    }
}
