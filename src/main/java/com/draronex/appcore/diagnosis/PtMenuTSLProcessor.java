/*
 * Shows a menu described by a JSON file. onRequest reads a file path from the payload and parses
 * the file into TSLMenu entries. It translates their titles and descriptions into the user's
 * culture through the session's translation service and sends the result with code 44. handleInput
 * replies on the stored packet, with a zero-terminated string payload for key 65530.
 * translateMenus caches the last successful translation under an MD5 of the request, so an
 * identical request skips the service call.
 */
package com.draronex.appcore.diagnosis;

import java.util.Date;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.diagnosis.message.TSLMenuMessage;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.TranslateParameter;
import com.draronex.dcloud.models.TranslateResult;
import com.draronex.diagnostic.common.PacketBytes.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmServiceClient;
import app.bluetooth2.Packet;
import app.archive.FileUtils;

import io.netty.buffer.ByteBufUtil;

import java.io.File;
import java.util.ArrayList;

public final class PtMenuTSLProcessor extends BaseProcessor {
    public Packet request;

    public PtMenuTSLProcessor(DiagnosisSession context) {
        super(context, 44);
    }

    @Override
    public final void onStart(int type) {
    }

    @Override
    public final void onStop(int type) {
    }

    @Override
    public final void onRequest(DAVMServiceClient davm,
        Packet packet, DAVMNotification dummy) {
        // Stored before the path checks, so input can still be answered even when no menu was
        // shown.
        this.request = packet;
        String file = packet.getHeader().getTitle();
        ByteReader reader = new ByteReader();
        reader.data = packet.getPayload();
        reader.position = packet.getPayloadOffset();
        TSLMenuMessage message = new TSLMenuMessage();
        message.title = file;
        String path = reader.readString("UTF-8");
        // An empty path or a missing file returns silently, and the listener is not notified.
        if(TextUtils.isEmpty(path)) return;
        File f = new File(path);
        if(!f.exists()) return;
        try {
            String json = FileUtils.readFileToString(f, "UTF-8");
            message.menus = JSON.parseObject(json,
                new TypeReference<TSLMenuMessage.TSLMenu[]>(){});
            message.menus=translateMenus(message.menus);
            // The body comes from the message's own toString, whereas the other processors use
            // JSON.toJSONString.
            context.message.setBody(message.toString());
            context.message.setCode(44);
            context.notifyListener();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDummyRequest(DavmServiceClient davm,
        Packet packet, DummyDAVMNotification dummy) {
        onRequest(null, packet, null);
    }

    @Override
    public final boolean handleInput(UserInput input) {
        String[] values = input.values;
        // only key 65530 carries a value back to the package
        if (input.key == 65530 && values != null
            && values.length > 0) {
            String lang = context.settings.getUserSettings().getCulture();
            byte[] data = encodeString(values[0], lang);
            // encodeString returns null for empty text or on failure. A single 0 byte is then
            // sent, which is an empty terminated string.
            if(data == null) {
                data = new byte[1];
            }
            request.setPayload(data);
        }
        // The raw key is sent as the index for every key, including 65530; InputProcessor sends 0
        // for that key instead.
        request.getHeader().getFixedHeader()
            .setSelectedIndex(input.key);
        request.writeTo(context.buffer);
        context.parameter.setMessageTime(new Date());
        context.parameter
            .setMessageContent(ByteBufUtil.getBytes(context.buffer));
        context.sendDavmRequest();
        return true;
    }
    /**
     * MD5 of the last request that translated successfully; lastMenus holds the result of that
     * request.
     */
    public String lastRequestKey;
    public TSLMenuMessage.TSLMenu[] lastMenus;
    /**
     * Sends titles and descriptions interleaved, so 3 menus give 6 keys, and accepts only exactly
     * 6 values back: value 2i becomes title i and value 2i+1 becomes description i. The array is
     * changed in place and returned. On failure the menus come back untranslated and the cache is
     * left unchanged.
     */
    public final TSLMenuMessage.TSLMenu[] translateMenus(TSLMenuMessage.TSLMenu[] menus){
        if(menus == null || menus.length == 0) return menus;
        TranslateParameter parameter=new TranslateParameter();
        parameter.transKeys=new ArrayList<>();
        for (TSLMenuMessage.TSLMenu menu:menus)
        {
            parameter.transKeys.add(menu.title);
            parameter.transKeys.add(menu.description);
        }
        parameter.originLang="en-US";
        parameter.destLang=this.context.settings.getUserSettings().getCulture();
        parameter.category="TESLA";
        // The hash covers the whole parameter, including the destination language, so a change of
        // culture or menu text misses the cache.
        String md5 = FileUtils.getStringMd5(JSON.toJSONString(parameter));
        // same request as last time: reuse the cached translation
        if(!TextUtils.isEmpty(lastRequestKey) && !TextUtils.isEmpty(md5) && md5.equals(lastRequestKey) && lastMenus != null){
            Log.i("---TSL---","use last request translate result.");
            return lastMenus;
        }
        // When this runs through dispatchRequest, the processor lock is held, so user input for
        // this processor waits for the service call to return.
        OperatingResult<TranslateResult> result=this.context.core.checkVersionManager.newAuthService().getTransResults(parameter);
        // A result whose value count differs from twice the menu count is treated as a failure.
        if (result.isSuccess() && result.Result!=null && result.Result.transValues!=null && result.Result.transValues.length>0 && result.Result.transValues.length==menus.length*2){
            for (int i=0;i<menus.length;i++)
            {
                menus[i].title=result.Result.transValues[2*i];
                menus[i].description=result.Result.transValues[2*i+1];
            }
            lastRequestKey=md5;
            lastMenus = menus;
            Log.i("---TSL---","request new translate result.");
        }else{
            Log.i("---TSL---","request new translate result error.");
        }
        return menus;
    }

}
