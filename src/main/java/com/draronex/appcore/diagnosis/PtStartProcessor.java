package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.DiagnosticUtilsKt;
import com.draronex.appcore.database.TryoutModel;
import com.draronex.appcore.thirdservice.AreaAllowInfoManager;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.common.CommonUtils;
import com.draronex.diagnostic.common.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.settings.ProductDecouplingProfileStorage;
import com.draronex.settings.UserProfile;

import appcontext.AppContextHolder;
import app.util.DeviceChecks;
import app.datastream3.DataStreamStateHelper;
import app.pelnezo.DavmServiceClient;
import app.archive.FileUtils;
import diagnosis.paths.UserDataPaths;
import app.bluetooth2.DiagConfig;
import app.bluetooth2.Packet;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.PooledByteBufAllocator;

import java.io.File;
import java.util.Locale;

/**
 * Handles the start packet of a diagnosis run. It builds a DiagConfig from package info, settings
 * and session state, sends it back inside the request packet, then updates local usage counters.
 * It registers with code 0.
 */
public final class PtStartProcessor extends BaseProcessor {

    public Packet response;

    public PtStartProcessor(DiagnosisSession session) {
        super(session, 0);
    }

    @Override
    public final void onStart(int num) {

    }

    @Override
    public final void onStop(int num) {

    }

    @Override
    public final void onRequest(DAVMServiceClient client, Packet request, DAVMNotification notification) {
        try{
            context.reportManager.ready = false;
        }
        catch(NullPointerException e)
        {

        }
        // The request packet is kept and reused as the response, so handleInput can later set a
        // key on it and resend it.
        response = request;
        context.locked = true;

        DiagConfig config = new DiagConfig();

        // The temporary expert type is copied to DeviceInfoHandler before the profile value is
        // reset to 0, so this run keeps the value it started with.
        DeviceInfoHandler.fallbackCode = UserProfile.getExpertTypeTemp();
        UserProfile.setExpertTypeTemp(0);

        AreaAllowInfoManager areaAllowInfoManager = context.core.thirdServiceHelper;
        AreaAllowInfoServiceResult.AllowInfo allowInfo = areaAllowInfoManager.loadAllowInfo();
        // While state is false, each start uses up one of usableTimes, and the new count is
        // written to preferences at once.
        if (!allowInfo.state) {
            allowInfo.usableTimes--;
            areaAllowInfoManager.settings.profile.saveAreaAllowInfo(allowInfo.toString());
        }

        String diagnosisDir = context.packageInfo.getInstallPath();
        // The install path must contain "/Vehicles", or substring throws. The display dir is
        // everything before it plus "/"; for example "/sd/App/Vehicles/X" gives "/sd/App/".
        config.setDisplayDir(diagnosisDir.substring(0, diagnosisDir.indexOf("/Vehicles")) + "/");
        config.setDiagnosisDir(new File(context.packageInfo.getEntryAssembly()).getParent() + "/");
        config.setCulture(CommonUtils.localeCountry(context.packageInfo.getSelectedCulture()));
        config.setTitle(context.packageInfo.getText());

        context.packageInfo.getText();
        context.packageInfo.getVersionName();

        boolean isSupports = DataStreamStateHelper.supports;
        // Topology is supported if the product profile or the APP_TOPO flag (first byte == 1) says
        // so. If the profile value is null, the OR unboxes it and throws inside the try, and the
        // null check below then turns it into 0.
        Boolean appTopo = context.settings.getProductProfile().getSupportTopology();
        try {
            byte[] isApp_TopoResult = ProductDecouplingProfileStorage.getFunctionSupport(context.settings.getUserSettings().getCulture(), new String[]{"APP_TOPO"});
            Log.d("APP_TOPO", "SupportTopology: " + appTopo + "||" + (isApp_TopoResult[0] == 1));
            appTopo = appTopo || isApp_TopoResult[0] == 1;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("APP_TOPO", "is diagnostic support function error.");
        }
        config.setSupportTopology(appTopo != null && appTopo ? 1 : 0);

        // App ids ending in "demo" (any case) always use the stored user serial. Other ids use the
        // session protocol when a session exists, and save it as the VCI serial only when the
        // stored one is empty or different.
        String bname = context.packageInfo.getApplicationId();
        if (bname.toLowerCase(Locale.ENGLISH).endsWith("demo")) {
            //演示车型
            config.setSerialNo(context.settings.getUserSettings().getSerialNo());
        } else {
            //正常车型
            config.setSerialNo(context.sessionState == null ? context.settings.getUserSettings().getSerialNo()
                    : context.sessionState.protocol);
            //获取当前使用的VCI序列号 比较与之前 使用的序列号是否一致
            if (context.sessionState != null) {
                String oldVCISerialNo = context.settings.getUserSettings().getVciSerialNo();
                if (!TextUtils.isEmpty(oldVCISerialNo)) {
                    if (oldVCISerialNo.equals(context.sessionState.protocol)) {
                        //匹配
                    } else {
                        //更换VCI设备
                        context.settings.getUserSettings().setVciSerialNo(context.sessionState.protocol);
                        context.settings.save();
                    }
                } else {
                    context.settings.getUserSettings().setVciSerialNo(context.sessionState.protocol);
                    context.settings.save();
                }
            }
        }

        String path = diagnosisDir;
        // Puts exactly one separator between install path and version name; for example "/a/X"
        // plus "V1.0" gives "/a/X/V1.0".
        StringBuilder sb = new StringBuilder(!path.endsWith(File.separator)
                ? path + File.separator : path);
        sb.append(context.packageInfo.getVersionName());

        String init_path = sb.toString();
        Boolean isneedReset = context.settings.getProductProfile().getSupportResetAuth();

        String path2 = init_path + File.separator + "license.dat";
        // && binds tighter than ||, so this runs when reset is enabled or license.dat is missing.
        // A license is generated only when the existing one fails validation for this device
        // serial.
        if (isneedReset != null && isneedReset || !FileUtils.isPathExists(path2)) {
            String serialNo = DeviceCompat.getSerialNo(AppContextHolder.getContext());
            if (!PackageTool.ValidateLicense(init_path, serialNo)) {
                PackageTool.GenerateLicense(init_path, serialNo);
            }
        }


        Log.d("--->", "pt_start:SerialNo===" + config.getSerialNo());

        String unit = context.settings.getUserSettings().getUnit();
        final String AMERICAN = "American";
        final String BRITISH = "British";
        final String METRIC = "Metric";
        int unitCode = 0;
        // A null unit would throw here. Metric and unknown names give 0. American and British give
        // different codes, but setUnit below collapses both to 1.
        switch (unit) {
            case AMERICAN:
                unitCode = 1;
                break;
            case BRITISH:
                unitCode = 2;
                break;
            case METRIC:
            default:
                unitCode = 0;
                break;
        }
        config.setUnit(unitCode == 1 || unitCode == 2 ? 1 : 0);

        // Several config fields come from session fields with other names: serialNumber gives the
        // link dir, pendingLabel the VIN, culture the link menu. A null value always becomes "".
        String finalVin = context.serialNumber;
        config.setVin(context.pendingLabel == null ? "" : context.pendingLabel);

        config.setVehicleInfo(TextUtils.isEmpty(context.deviceName) ? "" : context.deviceName);
        config.setSupportCommBox(context.settings.getProductProfile().getSupportImmoBox());
        config.setLinkMenu(context.culture == null ? "" : context.culture);
        config.setLinkDir(finalVin == null ? "" : finalVin);
        config.setRunMode(context.pendingCode);

        String scanPath = context.deviceId;
        // With no deviceId but a VIN label, the VIN scan file is read and its contents are cached
        // in deviceId, so a later start skips the read.
        if (TextUtils.isEmpty(scanPath) && !TextUtils.isEmpty(context.pendingLabel)) {
            scanPath = context.pendingLabel;
            Context context2 = context.context;
            scanPath = TextUtils.isEmpty(scanPath) ? "" : FileUtils.readFileToString(new File(DiagnosticUtilsKt.getVinScanFilePath(context2, scanPath)), "UTF-8");
            context.deviceId = scanPath;
        }
        config.setScanPath(scanPath == null ? "" : scanPath);

        config.setSystemId(context.startTime);
        config.setUserDir(UserDataPaths.getUserDataPath(context.context));

        // ECU flash builds write a license into both the diagnosis dir and the link dir, each only
        // when that dir and the serial are non-empty.
        if (DeviceChecks.isEcuFlashApp()) {
            if (!TextUtils.isEmpty(config.getDiagnosisDir()) && !TextUtils.isEmpty(config.getSerialNo())) {
                PackageTool.GenerateLicense(config.getDiagnosisDir(), config.getSerialNo());
            }
            if (!TextUtils.isEmpty(config.getLinkDir()) && !TextUtils.isEmpty(config.getSerialNo())) {
                PackageTool.GenerateLicense(config.getLinkDir(), config.getSerialNo());
            }
        }

        // A fresh 4096-byte pooled buffer is used per start. The product macro must be set before
        // encode, and the packet must be written to the buffer before its bytes are copied into
        // the parameter.
        context.buffer = PooledByteBufAllocator.DEFAULT.buffer(4096);
        //导入生产宏的信息
        config.setProductMacroType(context.settings.getProductProfile().getProdMacro());
        response.setPayload(config.encode());
        response.writeTo(context.buffer);


        // The DAVM parameter (type 120, code 0x0A) is created once and reused for every later send
        // in this session.
        if (context.parameter == null) {
            DAVMParameter parameter = new DAVMParameter();
            parameter.setAppId(context.packageInfo.getApplicationId());
            parameter.setMessageType(120);
            parameter.setMessageCode(0x0A);
            context.parameter = parameter;
        }

        context.parameter.setMessageTime(new Date());

        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();

        context.prepareReportInfo();
        context.message.setBody("");
        context.message.setCode(0);
        context.notifyListener();
        // Unactivated devices, except the LXH_SELFTEST app id, count every start in try_out: the
        // first start inserts times = 1, and later ones add 1.
        if (!DeviceCompat.isActivated(context.context) && !"LXH_SELFTEST".equals(context.packageInfo.getApplicationId())) {
            if (context.appCore.tryoutGuard.connection.findTryout() == null) {
                TryoutModel config2 = new TryoutModel();
                config2.times = 1;
                config2.dpkg_id = "ANY_DIAGNOSIS_PACKAGE";
                context.appCore.tryoutGuard.connection.execute("INSERT INTO try_out(dpkg_id,times) VALUES('" + config2.dpkg_id + "'," + config2.times + ");", null);
            } else {
                context.appCore.tryoutGuard.connection.execute("UPDATE try_out SET times=(times+1) WHERE dpkg_id='ANY_DIAGNOSIS_PACKAGE';", null);
            }
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient client, Packet request, DummyDAVMNotification notification) {
        onRequest(null, request, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        // 65532 is 0xFFFC. Only this key writes into the kept response and resends it; the method
        // always returns false.
        if (input.key == 65532) {
            Log.e("PtStartProcessor", "页面异常退出,");
            response.getHeader().getInfo().setKey(input.key);
            response.writeTo(context.buffer);
            context.parameter.setMessageTime(new Date());
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.sendDavmRequest();
        }
        return false;
    }
}
