/*
 * Abstract base for a diagnostic input channel: it holds the session, Android context, package
 * info, executor, reply sink, and an optional reader and playback worker shared with subclasses.
 * When the start hook runs, it submits whichever of the reader and worker exist to the executor.
 * The stop hook forwards the current `forced` flag to the subclass's `onStop`. Subclasses supply
 * event logging, handler registration, per-message handling and stop behaviour.
 */
package app.zaldalin;

import android.content.Context;

import app.pelnezo.ClientEntry;
import com.draronex.diagnostic.common.Marker;
import com.draronex.diagnostic.common.ToggleRunner;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.EventExecutorGroup;

import message.channel.Recyclable;

/**
 * 虚拟进程通道（输入）
 *
 */
public abstract class DummyChannel<MessageType extends Recyclable> extends ToggleRunner implements Marker  {
    /**
     * 诊断会话ID
     */
    public long sessionId;
    // app 上下文
    public Context context;
    // 诊断包信息
    public DiagnosticPackageInfo packageInfo;
    // 输入消息事件循环
    public EventExecutorGroup executor;
    // 停止VM，是否执行强制退出？
    public boolean forced = false;
    // 回执管道
    public ClientEntry sink;
    // 消息播放工作
    public PlaybackWorker worker;
    // 逻辑结束的消息可读取通道
    public MessageReader<MessageType> reader;

    public DummyChannel(
            final Context context,
            final DiagnosticPackageInfo packageInfo,
            final EventExecutorGroup executor
    ) {
        super(0);

        this.context = context;
        this.packageInfo = packageInfo;
        this.executor = executor;

        if (packageInfo.getSchema().equals("SchemaV1")) {
            this.worker = null;
        }
    }

    public abstract boolean logEvent(
            final String eventCode,
            final String eventStatistics
    );

    public abstract void registerHandlers(HandlerChain<MessageType> handlerChain);

    public abstract void onMessage(MessageType message);

    public abstract void onStop(boolean forced);

    @Override
    public void onStartChecked() {
        // The reader and worker are both optional. A null one is simply not submitted, so a
        // subclass that builds neither puts nothing on the executor.
        if (reader != null) {
            executor.submit(reader);
        }
        if (worker != null) {
            executor.submit(worker);
        }
    }

    /**
     * A normal stop: closes the channel through stop().
     */
    public final void close() {
        stop();
    }

    @Override
    public final void onStopChecked() {
        // `forced` is read at stop time, so it must be set before `stop()` runs to have any
        // effect.
        onStop(this.forced);
    }
}
