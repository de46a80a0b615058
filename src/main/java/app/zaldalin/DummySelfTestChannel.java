/*
 * Self-test channel: starting it clears the active flag and the messenger queue, then submits the
 * reader through the base class. It then starts `SelfTester` with the package keywords parsed as
 * integers. The tester reports back through `onStatus`, which, while the channel is started,
 * queues type-0x79 `NativeMessage`s into `messenger`. The reader consumes them through
 * `messenger.filter()` and passes each one to `DiagUpdateNotifier`. Stop requests are skipped
 * while `active` is set; otherwise they stop the tester.
 */
package app.zaldalin;

import android.content.Context;
import android.util.Log;

import com.peldatix.selftest.SelfTester;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.common.QueueBase;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import diag.handler.DiagUpdateNotifier;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.StatusListener;
import message.channel.Recyclable;

/**
 * 自检通道
 *
 */
public final class DummySelfTestChannel extends DummyChannel implements StatusListener {


    /**
     * 活动标志：置位时忽略停止请求
     */
    public AtomicBoolean active;
    /**
     * 自检器
     */
    public SelfTester selfTester;
    /**
     * Shared queue: `onStatus` produces into it, and the reader built in the constructor consumes
     * from it through its filter.
     */
    public QueueBase<NativeMessage> messenger;

    public DummySelfTestChannel(
            final Context context,
            final long sessionId,
            final DiagnosticPackageInfo packageInfo,
            final EventExecutorGroup executor) {
        super(context, packageInfo, executor);
        
        this.sessionId = sessionId;
        this.active = new AtomicBoolean(false);
        messenger = new QueueBase<>();
        
        // The base constructor does not assign `reader`, so this branch builds one.
        // `MessageReader` calls `registerHandlers` during construction, before `selfTester` exists
        // on the next line.
        if (reader == null) {
            reader = new MessageReader<>(this, messenger.filter(), this);
        }

        selfTester = new SelfTester(context, this);
    }

    @Override
    public final void onMessage(final Recyclable message) {
    }

    @Override
    public final void onStop(final boolean forced) {
        // While `active` is set, the stop request is ignored and the tester keeps running.
        if (active.get()) {
            return;
        }
        selfTester.stop();
        Log.i("ZaldaLinSelfTest", "ZaldaLin(SelfTest) stopping " + (forced ? "forced" : "normal"));
    }

    @Override
    public final void onStartChecked() {
        active.set(false);
        // The queue is cleared before `super.onStartChecked()` submits the reader, so the reader
        // cannot pick up messages left over from an earlier run.
        messenger.reset();
        super.onStartChecked();
        // Each keyword must be a decimal integer string, for example {"3","7"} becomes {3,7}. A
        // non-numeric keyword throws `NumberFormatException`, and the tester is not started.
        int acceptTypes[] = new int[packageInfo.getKeywords().length];
        
        for (int i = 0; i < packageInfo.getKeywords().length; i++) {
            acceptTypes[i] = Integer.valueOf(packageInfo.getKeywords()[i]);
        }
        
        selfTester.start(acceptTypes, null);
    }

    @Override
    public final void registerHandlers(HandlerChain handlerChain) {
        handlerChain.addHandler(new DiagUpdateNotifier());
    }

    @Override
    public final boolean logEvent(final String eventCode, final String eventStatistics) {
        Log.d("ZaldaLinSelfTest", eventCode + " " + eventStatistics);
        return false;
    }

    @Override
    public final void onStatus(final String newClientTopic, final int statusCode, final boolean bug) {

        // When the channel is not started, nothing is queued; the tester state is mapped to code 5
        // if `getState()` is true and to 3 otherwise. This call sits outside the try below.
        if (!isStarted()) {
            int code = 3;
            if (selfTester.getState()) {
                code = 5;
            }
            onVinReceived(code);

            return;
        }

        try {
            final byte type = 0x79; //121 = 0x79（自检）
            NativeMessage msg = NativeMessage.newInstance();
            msg.setType(type);

            // Any topic other than "data" is queued first as its own code-0x06 message whose body
            // is the topic bytes in the platform charset, so it precedes the status message.
            if (!newClientTopic.equals("data")) {
                NativeMessage topicMsg = NativeMessage.newInstance();
                topicMsg.setType(type);
                topicMsg.setCode((byte)0x06);
                topicMsg.setBody(newClientTopic.getBytes());
                topicMsg.setSize((short)newClientTopic.getBytes().length);
                messenger.put(topicMsg);
            }

            msg.setCode((byte)0x05);
            // The body is two bytes: the low byte of `statusCode`, then 1 or 0 for `bug`. For
            // example, `statusCode` 0x1234 with `bug` true gives {0x34, 0x01}.
            byte ret[] = new byte[2];
            ret[0] = (byte)((statusCode & 0xff) & 0xff);
            ret[1] = (byte)(((bug ? 1 : 0) & 0xff) & 0xff);
            msg.setBody(ret);
            msg.setSize((short)2);
            messenger.put(msg);

            // If the tester state is false, a third message with code 3 follows, carrying a copy
            // of the same two status bytes. The queue order is then topic, status, not-finished.
            if (!selfTester.getState()) {
                final byte errorNotFinishedCode = 3;
                msg = NativeMessage.newInstance();
                msg.setType(type);
                msg.setCode(errorNotFinishedCode);
                byte errRet[] = new byte[2];
                errRet[0] = ret[0];
                errRet[1] = ret[1];
                msg.setBody(errRet);
                msg.setSize((short)2);

                messenger.put(msg);
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, and any messages already put stay in the
            // queue.
            e.printStackTrace();
        }
    }

    /**
     * 状态反馈
     *
     * @param code 状态码
     */
    private void onVinReceived(final int code) {
        // Fills a notification with the package's application id, the current time, type 121 and
        // the given code.
        final DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(packageInfo.getApplicationId());
        notification.setMessageTime(new Date());
        notification.setMessageType(121);
        notification.setMessageCode(code);

        // Always ends with a NullPointerException.
        throw null;
    }
}
