/*
 * Downloads the BPIC diagnostic-source list from the cloud pad service, saves it to the profile's
 * surface JSON file, and answers whether a valueId appears in that file. scheduleInit starts the
 * worker if needed and posts message 0 five seconds later. processMessage handles that message by
 * rescheduling while no login result exists; otherwise it calls the service with the current
 * session and writes the returned string to the file. hasValueId reads the file on demand and
 * scans its data array. scheduleInit does nothing when the model profile does not support BPIC.
 */
package com.draronex.appcore.bpic;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.LoginState;

import appcontext.AppContextHolder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.archive.FileUtils;
import diagnosis.paths.ProfilePaths;

public final class BpicManager extends WorkerMachine {

    public DiagnosticAppManager parent;
    /**
     * File contents cached by hasValueId. Once this is non-empty it is not reloaded, so a newer
     * download written by processMessage does not change its answers.
     */
    public String bpicJson;
    public LoginState settings;
    /**
     * Read once in the constructor from the model profile.
     */
    public boolean supported;

    public BpicManager(DiagnosticAppManager parent){
        this.parent=parent;
        this.settings=parent.clientConfig.state;
        this.supported=settings.profile.getModelProfile().getSupportBPIC();
    }

    @Override
    public final void processMessage(Message msg) {
        switch (msg.what){
            case 0:
                // The retry comes five seconds later and repeats until loginResult is set.
                if (settings.loginResult==null){//尚未登录，稍后重试
                    scheduleInit();
                    return;
                }
                NetPadCloudAuthService service=new NetPadCloudAuthService(parent.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
                String SessionID=parent.packageLoader.loginResult.Result.SessionID;
                CallServiceParameter parameter=new CallServiceParameter();
                parameter.ServiceName="draronex.net.wx_diesel";
                parameter.Invoke="/commonDiagsourcebind/diagsource";
                parameter.Content="type=BPIC";
                parameter.ContentType="application/x-www-form-urlencoded; charset=UTF-8";
                parameter.SessionID=SessionID;
                parameter.CultureInfo =parent.clientConfig.state.store.getLanguageSettings().getCulture();
                String callServiceGet= (String) service.callService(parameter, new TypeReference<OperatingResult<String>>(){}).Result;
                //更新到本地
                String jsonSurfacePath=ProfilePaths.getSurfaceJsonPath(AppContextHolder.getContext());
                FileUtils.writeString(jsonSurfacePath,callServiceGet,false,"");
                Log.i(className, "doInit+FileUtils: "+ FileUtils.writeString(jsonSurfacePath,callServiceGet,false,""));
                break;
        }
    }

    public final void scheduleInit(){
        if (!supported)return;

        // Repeat calls while the machine is running skip start and only post another delayed
        // message, so several pending init messages can queue up.
        if (!isRunning()) start();
        Handler handler=getHandlerOrNull();
        handler.sendMessageDelayed(handler.obtainMessage(0),5000);
    }

    /**
     * For example, with file {"code":0,"data":[{"valueId":"A"},{"valueId":"B"}]} and valueId "B",
     * this returns true at index 1. A non-zero code, an empty file or no match returns false. A
     * JSON error, including an entry without valueId, is printed and also gives false, even if a
     * later entry would match.
     */
    public final boolean hasValueId(String valueId){
        if (TextUtils.isEmpty(bpicJson)){
            String jsonSurfacePath=ProfilePaths.getSurfaceJsonPath(AppContextHolder.getContext());
            bpicJson= FileUtils.readFileToString(new File(jsonSurfacePath),"");
        }
        if (TextUtils.isEmpty(bpicJson))return false;
        try{
            JSONObject json=new JSONObject(bpicJson);
            if (json.getInt("code")==0){
                JSONArray jsonArray = json.getJSONArray("data");
                for (int i = 0; i <jsonArray.length() ; i++) {
                    JSONObject currentJson =jsonArray.getJSONObject(i);
                    if (currentJson.getString("valueId").equals(valueId)){
                        return true;
                    }
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
