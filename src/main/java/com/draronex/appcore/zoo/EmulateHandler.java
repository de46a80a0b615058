/*
 * Turns an emulate command into a cloud request and answers the device with a reply frame. handle
 * checks the stored login, parses the algorithm number and parameter bytes from the packet into an
 * EmulateServiceParameter, and submits a CloudEmulateTask to the handler's single-thread executor,
 * so the network calls run off the caller's thread. The task calls the cloud emulate service and,
 * depending on zooType and the command subType, may also poll GetEmulateState. It then encodes the
 * outcome as a flag byte followed by either text or data, and replies on the shared link with key
 * 65530. handle and the task both work on the handler's message and link objects.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.ZooDispatchHandler;
import com.draronex.appcore.diagnosis.message.ZooMessage;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.EmulateServiceParameter;
import com.draronex.dcloud.models.EmulateServiceResult;
import com.draronex.dcloud.models.GetEmulateStateServiceParameter;
import com.draronex.dcloud.models.GetEmulateStateServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.PacketBytes;

import java.io.UnsupportedEncodingException;

public final class EmulateHandler extends ZooHandler {
    @Override
    public final void handle(PacketBytes.ByteReader reader) {
        // The cloud state is created only when missing, and serviceName is set to Emulate only at
        // that moment. A state built earlier keeps its own name, and that name prefixes the error
        // texts the task builds.
        if (this.message.cloudServiceState == null) {
            this.message.cloudServiceState = new ZooMessage.CloudServiceState();
            this.message.cloudServiceState.serviceName = "Emulate";
        }
        OperatingResult<LoginServiceResult> loginResultSecret = this.appContext.packageLoader.loginResult;
        // A missing login, a positive ErrorCode or an empty Result all count as an invalid
        // session. The state is filled with code 20004, the JSON message is sent, and only after
        // that is the session cleared, so no task is submitted.
        if (loginResultSecret == null || loginResultSecret.ErrorCode > 0 || loginResultSecret.Result == null) {
            this.message.cloudServiceState.code = 20004;
            this.message.cloudServiceState.subCode = 0;
            this.message.cloudServiceState.subCodeText = "session invalid";
            this.diagnosisContext.unlockWithKey(65532);
            ((ZooDispatchHandler) this.responder).sendText(JSON.toJSONString(this.message));
            this.appContext.packageLoader.clearSession();
            return;
        }
        CloudEmulateTask job = new CloudEmulateTask();
        EmulateServiceParameter mParameter = new EmulateServiceParameter();
        mParameter.CultureInfo = "en-US";
        mParameter.SessionID = loginResultSecret.Result.SessionID;
        // For zooType 2 the packet holds only the algorithm number and its parameter bytes.
        // Otherwise a leading string is kept on the task as pendingData, and the parameter bytes
        // are read only for subType 0, which is the only subType whose run path calls emulate with
        // this parameter.
        if (this.message.zooType == 2) {
            mParameter.AlgNo = reader.readString("UTF-8");
            mParameter.AlgParam = reader.readBytes();
        } else {
            int subType = this.link.getHeader().getCommand().getSubType();
            job.pendingData = reader.readString("UTF-8");
            mParameter.AlgNo = reader.readString("UTF-8");
            if (subType == 0) {
                mParameter.AlgParam = reader.readBytes();
            }
        }
        mParameter.EnableQueue = false;
        job.parameter = mParameter;
        this.executor.submit(job);
    }

    /**
     * Runs on the executor thread. It reads zooType, the command subType and the link header again
     * at run time instead of receiving them from handle.
     */
    public final class CloudEmulateTask implements Runnable {
        public EmulateServiceParameter parameter;
        public String pendingData;

        @Override
        public final void run() {
            byte[] payload;
            // For zooType 2 the reply carries the final result: after a successful submission the
            // task waits and polls the state once. For other zooTypes, subType 0 replies right
            // after submission.
            if (EmulateHandler.this.message.zooType == 2) {
                OperatingResult<EmulateServiceResult> result = submitEmulateRequest();
                // The flag byte ranks failures. Flag 3 means the service returned nothing or a
                // positive ErrorCode, and flag 1 means the service itself reported a positive
                // Code. For example, ErrorCode 7 with serviceName Emulate yields flag 3 and the
                // text "Emulate 20002(7)".
                if (result == null) {
                    payload = buildFrame(3, EmulateHandler.this.message.cloudServiceState.serviceName + " 20001(N/A)");
                    EmulateHandler.this.link.setPayload(payload);
                } else if (result.ErrorCode > 0) {
                    payload = buildFrame(3, EmulateHandler.this.message.cloudServiceState.serviceName + " 20002(" + result.ErrorCode + ")");
                    EmulateHandler.this.link.setPayload(payload);
                } else {
                    if (result.Result.Code > 0) {
                        payload = buildFrame(1, EmulateHandler.this.message.cloudServiceState.serviceName + " 20002(EF" + result.Result.Code + ")");
                    } else {
                        // Give the cloud time to process the request before polling its state
                        try {
                            Thread.sleep(4000L);
                        } catch (InterruptedException e) {
                        }
                        // A new service client is built from the model profile's cloud pad URI for
                        // this poll.
                        NetPadCloudAuthService authService = new NetPadCloudAuthService(EmulateHandler.this.appContext.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
                        GetEmulateStateServiceParameter mEmulateParameter = new GetEmulateStateServiceParameter();
                        mEmulateParameter.AlgNo = this.parameter.AlgNo;
                        mEmulateParameter.CultureInfo = "en-US";
                        // The state query is keyed by the request id returned in the emulate
                        // result's Data. It uses the SessionID from that result rather than the
                        // one from the stored login.
                        mEmulateParameter.ReqId = result.Result.Data;
                        mEmulateParameter.SessionID = result.Result.SessionID;
                        // Only one poll is made. If the job has not reached state 3 by then, the
                        // reply is an error frame with flag 1 that names the state; for example,
                        // Data 2 gives "GetEmulateState 20003(EF2)".
                        OperatingResult<GetEmulateStateServiceResult> stateResult = authService.getEmulateState(mEmulateParameter);
                        if (stateResult != null && stateResult.ErrorCode == 0) {
                            byte[] statePayload = null;
                            GetEmulateStateServiceResult stateServiceResult = stateResult.Result;
                            if (stateServiceResult.Code == 0) {
                                if (stateServiceResult.Data == 3) {
                                    // On state 3 the reply is a zero byte followed by Msg as
                                    // returned by PacketBytes.withLengthPrefix. A leading 0 sets
                                    // this apart from the non-zero flags that every buildFrame
                                    // call here uses.
                                    byte[] algParam = PacketBytes.withLengthPrefix(stateServiceResult.Msg);
                                    statePayload = new byte[algParam.length + 1];
                                    statePayload[0] = 0;
                                    System.arraycopy(algParam, 0, statePayload, 1, statePayload.length - 1);
                                } else {
                                    StringBuilder builder = new StringBuilder("GetEmulateState 20003(EF");
                                    statePayload = buildFrame(1, builder.append(stateResult.Result.Data).append(")").toString());
                                }
                            } else {
                                StringBuilder builder = new StringBuilder("GetEmulateState 20003(");
                                statePayload = buildFrame(1, builder.append(stateResult.Result.Code).append(")").toString());
                            }
                            payload = statePayload;
                        } else {
                            StringBuilder builder = new StringBuilder("GetEmulateState 20002");
                            builder.append(stateResult == null ? "(N/A)" : Integer.valueOf(stateResult.ErrorCode));
                            payload = buildFrame(3, builder.toString());
                        }
                    }
                    EmulateHandler.this.link.setPayload(payload);
                }
            } else {
                // For other zooTypes, the subType read from the link header chooses the path:
                // values above 0 take the state-query branch, and 0 submits a new job.
                int subType = EmulateHandler.this.link.getHeader().getCommand().getSubType();
                byte[] result3 = null;
                if (subType > 0) {
                    String str = this.parameter.AlgNo;
                    if (TextUtils.isEmpty(null)) {
                        payload = new byte[]{4};
                    } else {
                        NetPadCloudAuthService authService2 = new NetPadCloudAuthService(EmulateHandler.this.appContext.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
                        OperatingResult<LoginServiceResult> loginResultSecret = EmulateHandler.this.appContext.packageLoader.loginResult;
                        GetEmulateStateServiceParameter mEmulateParameter2 = new GetEmulateStateServiceParameter();
                        mEmulateParameter2.AlgNo = this.parameter.AlgNo;
                        mEmulateParameter2.CultureInfo = this.parameter.CultureInfo;
                        mEmulateParameter2.ReqId = null;
                        mEmulateParameter2.SessionID = loginResultSecret.Result.SessionID;
                        OperatingResult<GetEmulateStateServiceResult> stateResult2 = authService2.getEmulateState(mEmulateParameter2);
                        if (stateResult2 == null || stateResult2.ErrorCode != 0) {
                            StringBuilder builder = new StringBuilder("GetEmulateState 20002");
                            builder.append(stateResult2 == null ? "(N/A)" : Integer.valueOf(stateResult2.ErrorCode));
                            payload = buildFrame(3, builder.toString());
                        } else {
                            GetEmulateStateServiceResult stateServiceResult2 = stateResult2.Result;
                            if (stateServiceResult2.Code == 0) {
                                // In this branch, state 3 returns the raw Msg after a zero byte.
                                // State 4 is reported with flag 5, and any other state with flag 6
                                // and a Running suffix; for example, Data 1 gives "GetEmulateState
                                // 20003(EF1) Running".
                                if (stateServiceResult2.Data == 3) {
                                    byte[] algParam2 = stateServiceResult2.Msg;
                                    result3 = new byte[algParam2.length + 1];
                                    result3[0] = 0;
                                    System.arraycopy(algParam2, 0, result3, 1, result3.length - 1);
                                } else if (stateServiceResult2.Data == 4) {
                                    StringBuilder builder = new StringBuilder("GetEmulateState 20003(EF");
                                    result3 = buildFrame(5, builder.append(stateResult2.Result.Data).append(")").toString());
                                } else {
                                    StringBuilder builder = new StringBuilder("GetEmulateState 20003(EF");
                                    builder.append(stateResult2.Result.Data);
                                    builder.append(") Running");
                                    result3 = buildFrame(6, builder.toString());
                                }
                            } else {
                                StringBuilder builder = new StringBuilder("GetEmulateState 20003(");
                                result3 = buildFrame(5, builder.append(stateResult2.Result.Code).append(")").toString());
                            }
                            payload = result3;
                        }
                    }
                } else {
                    // subType 0 only submits the job and does not wait. A successful submission
                    // replies with the single byte 0. Failures use flag 3 for a missing result or
                    // a positive ErrorCode, and flag 4 for a positive service Code.
                    OperatingResult<EmulateServiceResult> result4 = submitEmulateRequest();
                    if (result4 == null) {
                        payload = buildFrame(3, EmulateHandler.this.message.cloudServiceState.serviceName + " 20001(N/A)");
                    } else if (result4.ErrorCode > 0) {
                        payload = buildFrame(3, EmulateHandler.this.message.cloudServiceState.serviceName + " 20002(" + result4.ErrorCode + ")");
                    } else if (result4.Result.Code > 0) {
                        payload = buildFrame(4, EmulateHandler.this.message.cloudServiceState.serviceName + " 20002(EF" + result4.Result.Code + ")");
                    } else {
                        String asyncReqId = result4.Result.Data;
                        String str2 = this.parameter.AlgNo;
                        payload = new byte[]{0};
                    }
                }
                EmulateHandler.this.link.setPayload(payload);
            }
            // Both zooType branches end here. The link already carries the payload chosen above,
            // gets key 65530, and is sent as the reply.
            EmulateHandler.this.link.getHeader().getFixedHeader().setKey(65530);
            ((ZooDispatchHandler) EmulateHandler.this.responder).sendReply(EmulateHandler.this.link);
        }

        /**
         * Builds a fresh NetPadCloudAuthService from the model profile's cloud pad URI on each
         * call and sends the task's parameter unchanged.
         */
        public final OperatingResult<EmulateServiceResult> submitEmulateRequest() {
            return new NetPadCloudAuthService(EmulateHandler.this.appContext.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri()).emulate(this.parameter);
        }

        // Frame layout: one flag byte, the UTF-8 message, a terminating zero byte
        public final byte[] buildFrame(int flags, String msg) {
            byte[] data = null;
            try {
                data = msg.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            // With "Emulate 20001(N/A)", which is 18 ASCII bytes, frameLength is 20. If the
            // encoding lookup throws, data stays null and the frame holds only the flag and the
            // terminator, 2 bytes in all.
            int frameLength = 1 + (data == null ? 0 : data.length) + 1;
            byte[] frame = new byte[frameLength];
            // Only the low 8 bits of flags are kept, so 256 would be written as 0.
            frame[0] = (byte) (flags & 255);
            if (data != null) {
                System.arraycopy(data, 0, frame, 1, data.length);
            }
            frame[frameLength - 1] = 0;
            return frame;
        }
    }
}
