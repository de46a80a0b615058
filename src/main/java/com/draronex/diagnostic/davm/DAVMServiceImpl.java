/*
 * Routes named client API calls to one diagnostic virtual machine, which it holds together with
 * the package info it was started from. doInvoke parses the string parameter and calls run, send,
 * stop or ctrl. run picks a VM class by schema and application id and starts it. send wraps a
 * request in a pooled NativeMessage and queues it on the VM's writer. ctrl forwards a command.
 * stop either force-exits the VM or tears it down and clears both fields. vm and packageInfo are
 * shared by all calls, and one executor group is given to every VM until dispose shuts it down.
 */
package com.draronex.diagnostic.davm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.common.BluetoothNameFilter;
import com.draronex.diagnostic.common.ClientSession;
import com.draronex.diagnostic.common.ClientSessionRegistry;
import com.draronex.diagnostic.common.HandlerFactory;
import com.draronex.diagnostic.common.ServiceClientFactory;
import com.draronex.diagnostic.common.ServiceImplBase;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import message.channel.AbstractMessageService;
import message.channel.NativeMessageService;

import app.vm.NativeVm;
import app.vm.SelfTestVm;
import app.vm.VinScanVm;

/**
 * 虚拟机服务实现
 */
public class DAVMServiceImpl extends ServiceImplBase {
    private static final String TAG = "DAVMServiceImpl";

    /**
     * API{@link #run}
     */
    public static final String SERVICE_API_RUN = "draronex.davm.run";

    /**
     * API{@link #send}
     */
    public static final String SERVICE_API_SEND = "draronex.davm.send";

    /**
     * API {@link #stop}
     */
    public static final String SERVICE_API_STOP = "draronex.davm.stop";

    /**
     * API {@link #ctrl}
     */
    public static final String SERVICE_API_CTRL = "draronex.davm.ctrl";

    private Context context;

    /**
     * send and ctrl act only while both vm and packageInfo are non-null.
     */
    private AbstractMessageService<NativeMessage> vm;
    private DiagnosticPackageInfo packageInfo;
    private EventExecutorGroup executors;

    public DAVMServiceImpl(Context context, ClientSessionRegistry registry, ServiceClientFactory clientFactory, HandlerFactory handlerFactory) {
        super(registry, clientFactory, handlerFactory);
        this.context = context;
        // Three threads shared by every VM this instance creates; only dispose releases them.
        executors = new DefaultEventExecutorGroup(3);
    }

    @Override
    public void onRegistered(ClientSession connection) {
        // 保存一下当前连接对应的服务实现类实例
        connection.data = this;
    }

    /**
     * The forced stop sends an exit message but keeps vm and packageInfo. The executor group is
     * shut down only if it is not already shutting down or terminated, so repeated calls are
     * harmless.
     */
    public void dispose() {
        // 停止正在运行的诊断程序
        if (packageInfo != null) {
            stop(packageInfo.getApplicationId(), true);
        }

        // 释放线程资源
        if (!executors.isShutdown() && !executors.isShuttingDown() && !executors.isTerminated()) {
            executors.shutdownGracefully();
        }
    }

    @Override
    public void onUnregister(ClientSession connection) {
        // 客户端注销服务，停止该客户端启动的诊断程序
        if (packageInfo != null && vm != null && vm.channelId == connection.id) {
            stop(packageInfo.getApplicationId(), false);
        }
    }

    /**
     * API服务回调
     *
     * @param connection  客户端连接
     * @param serviceName 服务名称
     * @param parameter   请求参数字符串
     * @param requestId   请求Id
     * @return 成功/失败
     */
    @Override
    public boolean doInvoke(ClientSession connection, String serviceName, String parameter, String requestId) {

        switch (serviceName) {
            /*
            运行虚拟机镜像(诊断程序)
             */
            case SERVICE_API_RUN: {
                // 停止正在运行的进程
                if (packageInfo != null && vm != null && !stop(packageInfo.getApplicationId(), false)) {
                    break;
                }

                // The parsed package becomes the shared state before run; if parsing fails,
                // packageInfo ends up null and the call returns false.
                packageInfo = DiagnosticPackageInfo.parseJSON(parameter);

                if (packageInfo == null) {
                    break;
                }

                return run(connection, packageInfo);
            }
            case SERVICE_API_STOP: {
                // Expects exactly "packageId,flag", where flag "1" means forced cleanup; for
                // example "LXH_SELFTEST,1" force-exits but keeps the VM, and "LXH_SELFTEST,0"
                // stops and clears it.
                String[] ctrlParameter = parameter.split(",");

                if (ctrlParameter == null || ctrlParameter.length != 2) {
                    break;
                }

                return stop(ctrlParameter[0], ctrlParameter[1].equals("1"));
            }
            case SERVICE_API_SEND: {
                return send(connection, DAVMParameter.parseFromJson(parameter));
            }
            case SERVICE_API_CTRL: {
                // Expects "action" or "action,data". For example "pause" gives empty data, "a,b,c"
                // passes only "b", and an empty parameter yields an empty action that ctrl
                // rejects.
                String[] ctrlParameter = parameter.split(",");

                if (ctrlParameter == null || ctrlParameter.length == 0) {
                    break;
                }

                return ctrl(ctrlParameter[0], ctrlParameter.length > 1 ? ctrlParameter[1] : "");
            }
        }

        // Unknown service names and malformed parameters all end up returning false.
        return false;
    }

    /**
     * 启动底层诊断镜像
     *
     * @return 处理结果
     */
    private boolean run(ClientSession connection, DiagnosticPackageInfo packageInfo) {
        if (packageInfo == null) {
            return false;
        }

        try {
            // SchemaV2 packages always get a NativeMessageService without the running-VM check.
            // Other schemas stop a still-started VM first, then pick VinScanVm, SelfTestVm or
            // NativeVm by application id.
            if (packageInfo.getSchema().equals("SchemaV2")) {
                vm = new NativeMessageService(context, connection.id, packageInfo, executors);
            } else {
                // 如果有上一次没结束的，停掉
                if (vm != null && vm.isStarted()) {
                    Log.d(TAG, "previous vm is running,force stop it now.");
                    stop(vm.packageInfo.getApplicationId(), false);
                }

                vm = packageInfo.getApplicationId().equals("LXH_VINSCAN") ? new VinScanVm(context, connection.id, packageInfo, executors)
                        : packageInfo.getApplicationId().equals("LXH_SELFTEST") ? new SelfTestVm(context, connection.id, packageInfo, executors) : new NativeVm(context, connection.id, packageInfo, executors);
            }


            // A connection the VM already set is kept; otherwise the caller's session is attached.
            if (vm.connection == null) {
                vm.connection = connection;
            }

            Log.i(TAG, "launching diagnostic package from thread[" + Thread.currentThread().getId() + "]");
            // Any exception from construction or start is printed and reported as false.
            return vm.startAndReport();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * 停止诊断镜像
     *
     * @param packageId    停止包的Id
     * @param forceCleanup true强制清理老虚拟机， false 正常退出诊断程序
     * @return 处理结果
     */
    private boolean stop(String packageId, boolean forceCleanup) {
        try {
            // A current package without an application id matches any packageId; otherwise the ids
            // must be equal.
            if (vm != null && packageInfo != null &&
                    ((packageInfo.getApplicationId() == null && packageId == null) ||
                            packageInfo.getApplicationId() == null || packageInfo.getApplicationId().equals(packageId))) {

                if (forceCleanup) {
                    // forceExiting is true only while sendExitMessage(true) runs; vm and packageInfo are
                    // kept.
                    vm.forceExiting = true;
                    vm.sendExitMessage(true);
                    vm.forceExiting = false;
                } else {
                    // A normal stop clears both shared fields, so send and ctrl reject calls until
                    // the next run.
                    vm.stop();

                    vm = null;
                    packageInfo = null;
                }

                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // False when nothing is running, the id differs, or stopping threw.
        return false;
    }

    /**
     * 注入命令
     *
     * @param request 请求参数
     * @return 执行结果
     */
    private boolean send(ClientSession connection, DAVMParameter request) {
        if (request == null || vm == null || packageInfo == null) {
            return false;
        }

        byte[] body = request.getMessageContent();

        NativeMessage message = NativeMessage.newInstance();
        message.setBody(body);
        // Code and type are narrowed to a byte, and size is the body length cast to short, with 0
        // for no body. For example, a 40000-byte body gives 40000 - 65536 = -25536.
        message.setCode((byte) request.getMessageCode());
        message.setSize(body == null ? (short) 0 : ((short) body.length));
        message.setType((byte) request.getMessageType());
        message.setVersion(NativeMessage.VERSION_1_0);

        // The request is recycled only after every field has been read into the message.
        request.recycle();

        // The VM's holder serves as the outgoing queue, and the result of addToQueue becomes the
        // API result.
        BluetoothNameFilter writer = vm.holder;

        if (writer == null) {
            Log.d(TAG, "vm writer is null.");
            return false;
        }

        return writer.addToQueue(message);
    }

    /**
     * 触发vm实现的控制动作
     *
     * @param action 请求码
     * @return 执行结果
     */
    private boolean ctrl(String action, String data) {
        if (TextUtils.isEmpty(action) || vm == null || packageInfo == null) {
            return false;
        }

        return vm.handleCommand(action, data);
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
