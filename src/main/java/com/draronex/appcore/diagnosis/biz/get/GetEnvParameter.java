/*
 * Builds a JSON snapshot of the device environment for a get request. It holds network channel
 * data (host and name) and whether a camera is available. Every value is read when the nested
 * objects are constructed, so each call reflects the current state.
 */
package com.draronex.appcore.diagnosis.biz.get;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;
import com.draronex.diagnostic.common.CameraAvailability;
import com.draronex.diagnostic.common.DeviceCompat;

import java.util.Map;

/**
 * @description app获取设备环境参数
 */
public class GetEnvParameter {

    public static final String onProcess(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        // The request is ignored; a fresh snapshot is built and serialized on every call.
        return new ENVParameter().toString();
    }

    public static class ENVParameter {

        public ENVParameter() {
            net = new NETParameter();
            peripheral = new PERIPHParameter();
        }

        public NETParameter net;
        public PERIPHParameter peripheral;

        @Override
        public String toString() {
            return JSON.toJSONString(this);
        }
    }

    public static class NETParameter {
        public String domain;
        public String region;

        public NETParameter() {
            // getChannelInfo is called separately for each field rather than read once.
            domain = DeviceCompat.getChannelInfo().host;
            region = DeviceCompat.getChannelInfo().name;
        }

    }

    public static class PERIPHParameter {

        // 摄像头是否支持
        public boolean camera;

        public PERIPHParameter() {
            // True when CameraAvailability reports either facing value 0 or facing value 1.
            camera = CameraAvailability.hasCameraFacing(0) || CameraAvailability.hasCameraFacing(1);
        }
    }
}
