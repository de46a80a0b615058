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

/**
 * Shows a sequence of images as the activity window background, one frame per message.
 */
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
	public int restartDelayMs;
	public volatile boolean restartPending;
	public BitmapDrawable currentFrame;
	public AtomicBoolean stopped;
	public FrameHandler frameHandler;
	public static final class FrameHandler extends Handler {
		public FrameAnimationController mi; 
		public FrameHandler(Activity activity,FrameAnimationController mi){
			super();
			mWeakReference=new WeakReference<Activity>(activity);
			this.mi = mi;
		}
		public WeakReference<Activity> mWeakReference;
		@Override
		public final void handleMessage(Message msg) {
			if(mWeakReference==null||mWeakReference.get()==null||mi==null){
				super.handleMessage(msg);
				return;
			}
			int index;
			// Stop is checked again after showFrame so that stopping during a frame load schedules
			// nothing more.
			if(msg.what==1987){
				try {
					if(!mi.isStarted()||mi.stopped.get())
						return;
					index = msg.arg1;
					showFrame(mi,index);
					if(!mi.isStarted()||mi.stopped.get())
						return;
					mi.frameIndex.incrementAndGet();
					// Wraps to the first frame; fast devices play the sequence once and stop
					// scheduling here.
					if (mi.frameIndex.get() >= mi.frames.length){
						mi.frameIndex.set(0);
						if(mi.fastDevice){
							return;
						}
					}
					// The frame after start waits restartDelayMs, which is 0, instead of the
					// normal delay.
					if(!mi.restartPending){
						mi.scheduleNext(mi.frameDelayMs);
					}else{
						mi.restartPending = false;
						mi.scheduleNext(mi.restartDelayMs);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mi.stop();
				}
			}
			super.handleMessage(msg);
		}
		
	}

	/**
	 * The old frame is recycled only after the new one is set; a failed load recycles the new
	 * bitmap instead.
	 */
	public static void showFrame(FrameAnimationController mi,int index) {
		if (mi.activity == null) {
			mi.releaseFrame();
			return;
		}
		if(!mi.isStarted()||mi.stopped.get())
			return;
		BitmapDrawable frame = null;
		try {
			mi.activity.getWindow().setBackgroundDrawable(null);
			frame = (BitmapDrawable) mi.loader.loadDrawable(mi.frames[index]);
			if (frame != null) {
				mi.activity.getWindow().setBackgroundDrawable(frame);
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
		if(frame!=null){
			mi.releaseFrame();
			mi.currentFrame = frame;
		}
	}


	public FrameAnimationController(Activity activity, String[] frames, final DrawableLoader loader) {
		this.activity = activity;
		this.frames = frames;
		this.frameIndex = new AtomicInteger(0);
		this.loader = loader;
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
		restartPending = true;
		// The first frame waits 200 ms after start.
		scheduleNext(200);
	}

	@Override
	public final void onStopChecked() {
		super.onStopChecked();
		frames = null;
		activity = null;
		frameIndex = null;
		loader = null;
		frameHandler = null;
		System.gc();
	}

	@Override
	public final void processMessage(Message message) {
		// Ticks arrive on the worker handler and are passed to frameHandler, which updates the
		// window.
		if(message.what == 1987){
			if(!isStarted()||stopped.get())
				return;
			Message msg = this.frameHandler.obtainMessage(1987); // 用来标识消息
			msg.arg1 = message.arg1;
			this.frameHandler.sendMessage(msg);
		}
	}

	public final void releaseFrame(){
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
			// arg1 carries the index current at scheduling time; a delay of 0 sends immediately.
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
