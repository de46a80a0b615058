/*
 * Plays a frame-by-frame animation as an activity's window background. scheduleNext posts a timing
 * message on the WorkerMachine handler, carrying the next frame index. processMessage relays it to
 * FrameHandler, which draws that frame, advances the shared frameIndex and schedules the next
 * step. isStarted() and stopped are checked before each step. currentFrame holds the shown bitmap
 * until a later frame replaces it.
 */
package app.plugin;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.common.DeviceUtils;
import com.draronex.diagnostic.common.WorkerMachine;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class FrameAnimationController extends WorkerMachine{
	public Activity activity;
	public String[] frames;
	public AtomicInteger frameIndex;
	public DrawableLoader loader;
	public int frameDelayMs = 50; // 50->20fps，30->33fps,20->50fps
	/**
	 * When set, frames are shown every 50 ms and the sequence plays only once.
	 */
	public boolean fastDevice;
	/**
	 * Delay for the single step that follows while restartPending is set. It is zero, so the
	 * second frame comes right after the first.
	 */
	public int restartDelayMs;
	public volatile boolean restartPending;
	public BitmapDrawable currentFrame;
	public AtomicBoolean stopped;
	public FrameHandler frameHandler;
	/**
	 * The no-argument Handler constructor binds to the current thread's looper, so frames are
	 * drawn on the thread that built the controller.
	 */
	public static final class FrameHandler extends Handler {
		public FrameAnimationController controller; 
		public FrameHandler(Activity activity,FrameAnimationController controller){
			super();
			mWeakReference=new WeakReference<Activity>(activity);
			this.controller = controller;
		}
		public WeakReference<Activity> mWeakReference;
		@Override
		public final void handleMessage(Message msg) {
			if(mWeakReference==null||mWeakReference.get()==null||controller==null){
				super.handleMessage(msg);
				return;
			}
			int index;
			if(msg.what==1987){
				try {
					if(!controller.isStarted()||controller.stopped.get())
						return;
					index = msg.arg1;
					showFrame(controller,index);
					if(!controller.isStarted()||controller.stopped.get())
						return;
					controller.frameIndex.incrementAndGet();
					// With three frames, drawing frame 2 takes the index to 3, which wraps to 0.
					// Fast devices stop here; others keep looping.
					if (controller.frameIndex.get() >= controller.frames.length){
						controller.frameIndex.set(0);
						if(controller.fastDevice){
							return;
						}
					}
					// restartPending is true right after start, so only the step after the first
					// frame uses restartDelayMs before the flag is cleared.
					if(!controller.restartPending){
						controller.scheduleNext(controller.frameDelayMs);
					}else{
						controller.restartPending = false;
						controller.scheduleNext(controller.restartDelayMs);
					}
				} catch (Exception e) {
					e.printStackTrace();
					controller.stop();
				}
			}
			super.handleMessage(msg);
		}
		
	}

	public static void showFrame(FrameAnimationController controller,int index) {
		if (controller.activity == null) {
			controller.releaseFrame();
			return;
		}
		if(!controller.isStarted()||controller.stopped.get())
			return;
		BitmapDrawable frame = null;
		try {
			controller.activity.getWindow().setBackgroundDrawable(null);
			// A drawable that is not a BitmapDrawable fails the cast and goes to the catch block.
			// A null result leaves the background cleared.
			frame = (BitmapDrawable) controller.loader.loadDrawable(controller.frames[index]);
			if (frame != null) {
				controller.activity.getWindow().setBackgroundDrawable(frame);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (frame != null) {
				try {
					if (!frame.getBitmap().isRecycled()) {
						frame.getBitmap().recycle();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			frame = null;
		}
		// On failure, currentFrame keeps the previous bitmap. On success, the previous bitmap is
		// recycled and replaced.
		if(frame!=null){
			controller.releaseFrame();
			controller.currentFrame = frame;
		}
	}


	public FrameAnimationController(Activity activity, String[] frames, final DrawableLoader loader) {
		this.activity = activity;
		this.frames = frames;
		this.frameIndex = new AtomicInteger(0);
		this.loader = loader;
		// Mode 3 gives 50 ms per frame and a single pass; any other mode gives 30 ms per frame and
		// looping.
		fastDevice = DeviceUtils.getDeviceMode(activity)==3;
		this.frameDelayMs = fastDevice?50:30;
		restartDelayMs = 0;
		restartPending = false;
		this.stopped = new AtomicBoolean(false);
		frameHandler = new FrameHandler(activity,this);
	}

	@Override
	public final void onStartChecked() throws Exception {
		if(frames==null||frames.length==0)
			throw new Exception("no frame found.");
		super.onStartChecked();
		frameIndex.set(0);
		// The first frame arrives after 200 ms.
		restartPending = true;
		scheduleNext(200);
	}

	@Override
	public final void onStopChecked() {
		super.onStopChecked();
		// Dropping these references lets the activity and its frames be collected; the started and
		// stopped checks keep pending messages from drawing.
		frames = null;
		activity = null;
		frameIndex = null;
		loader = null;
		frameHandler = null;
		System.gc();
	}

	@Override
	public final void processMessage(Message message) {
		if(message.what == 1987){
			if(!isStarted()||stopped.get())
				return;
			// Hands the worker's message to FrameHandler, so drawing runs on that handler's
			// looper.
			Message msg = this.frameHandler.obtainMessage(1987); // 用来标识消息
			msg.arg1 = message.arg1;
			this.frameHandler.sendMessage(msg);
		}
	}

	public final void releaseFrame(){
		// Recycles the tracked bitmap unless it is already recycled, then forgets it. Does nothing
		// when no frame is held.
		if (currentFrame != null) {
			try {
				if (!currentFrame.getBitmap().isRecycled()) {
					currentFrame.getBitmap().recycle();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			currentFrame = null;
		}
	}
	
	public final void scheduleNext(long delayMs) {
		if(!isStarted())
			return;
		try {
			Message m = this.getHandler().obtainMessage(1987);
			// arg1 carries the index at posting time. FrameHandler draws that index, then advances
			// frameIndex itself.
			m.arg1 = frameIndex.get();
			if(delayMs==0){
				this.getHandler().sendMessage(m);
			}else{
				this.getHandler().sendMessageDelayed(m, delayMs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
	}
}
