package screenshot;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import app.screenshot.BitmapUtils;
import app.screenshot.ScrollAnimationListener;
import app.screenshot.ScrollUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Screenshot of one view, reported to a ScreenshotListener through handler: what 400 when a
 * scrolling capture starts, what 100 when it ends (obj the image, or arg1 an error code and obj
 * its message). In scroll mode the caller measures the view (measuredHeight, viewHeight,
 * scrollCount, remainHeight) and runs a ScrollRunnable on a worker thread: it scrolls the view one
 * screen at a time on the main thread, captures each screen and stitches them into one image.
 */
public final class ScreenshotCapture {
    /** Guards capture between the main thread (which captures) and the ScrollRunnable. */
    public static final Object lock = new Object();

    public final Context context;
    public final View targetView;
    public final boolean scrollMode;
    public final ScreenshotListener callback;
    public final Handler handler;

    public int measuredHeight;
    public int viewHeight;
    public int scrollCount;
    public int remainHeight;
    public ScrollRunnable scrollRunnable;
    /** The screen captured after the last scroll step; set by ScrollAnimationListener. */
    public Bitmap capture;
    /** The finished image. */
    public Bitmap result;

    public static final class Builder {
        public final Context context;
        public View targetView;
        public boolean scrollMode;
        public ScreenshotListener callback;

        public Builder(Context context) {
            this.context = context;
        }
    }

    public ScreenshotCapture(Builder builder) {
        this.context = builder.context;
        this.targetView = builder.targetView;
        this.scrollMode = builder.scrollMode;
        this.callback = builder.callback;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ScreenshotListener listener = callback;
                if (listener == null) {
                    return;
                }
                if (msg.what == 400) {
                    listener.onStart();
                } else if (msg.what == 100) {
                    if (msg.arg1 != 0) {
                        listener.onFail(msg.arg1, String.valueOf(msg.obj));
                    } else {
                        listener.onSuccess((Bitmap) msg.obj);
                    }
                }
            }
        };
    }

    public final void onBitmapCaptured(Bitmap bitmap) {
        this.result = bitmap;
    }

    /**
     * Captures screen after screen: step 0 at the top, each further step one view height lower;
     * with a remainder the last step shows the bottom of the content, of which only the last
     * remainHeight rows are used.
     */
    public final class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            List<Bitmap> pieces = new ArrayList<>();
            int steps = scrollCount + (remainHeight > 0 ? 1 : 0);
            try {
                for (int i = 0; i < steps; i++) {
                    final int base = i == 0 ? 0 : (i - 1) * viewHeight;
                    final int distance = i == 0 ? 0 : (i == scrollCount ? remainHeight : viewHeight);
                    synchronized (lock) {
                        capture = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ValueAnimator animator = ValueAnimator.ofInt(0, distance);
                                animator.addUpdateListener(new ScrollUpdateListener(ScreenshotCapture.this, base));
                                animator.addListener(new ScrollAnimationListener(ScreenshotCapture.this));
                                animator.start();
                            }
                        });
                        while (capture == null) {
                            lock.wait();
                        }
                        pieces.add(capture);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Message failed = handler.obtainMessage(100);
                failed.arg1 = 1002;
                failed.obj = "screenshot interrupted";
                handler.sendMessage(failed);
                return;
            }
            Log.d("j1.a", "------------ screenshot pieces: " + pieces.size() + " ------------");
            Bitmap stitched = BitmapUtils.stitchBitmaps(pieces, measuredHeight, remainHeight);
            onBitmapCaptured(stitched);
            Message done = handler.obtainMessage(100);
            done.obj = stitched;
            handler.sendMessage(done);
        }
    }
}
