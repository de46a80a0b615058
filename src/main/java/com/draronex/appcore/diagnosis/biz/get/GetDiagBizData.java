/*
 * Answers a get request for cached business data. The request children must contain a "business"
 * key. They are then re-read as a DiagBizDataModel, whose type, key and account flag drive the
 * data access object's query. The matching rows are returned as a JSON array.
 */
package com.draronex.appcore.diagnosis.biz.get;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import app.storage.BizDataDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description app获取本地缓存诊断业务逻辑数据
 */
public class GetDiagBizData {

    public static final String onProcess(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        if (!CallAppServiceBiz.isInputValid(input.body.children, "business")) {
            Log.e("CALL_APP_SERVICE", "FK.GET_DIAG_BIZ_DATA.Error: input invalid.");
            return null;
        }
        // The children map goes back through JSON so that fastjson can map its keys onto the
        // model's fields.
        String json = JSON.toJSONString(input.body.children);
        List<DiagBizDataModel> result = new ArrayList<>();
        try {
            DiagBizDataModel model = JSON.parseObject(json, new TypeReference<DiagBizDataModel>() {
            });
            if (model != null) {
                result = BizDataDao.Holder.INSTANCE.queryBizData(model.bizType, model.bizKey, model.isAccountData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CALL_APP_SERVICE", "FK.GET_DIAG_BIZ_DATA.Error: json parse error.");
        }
        // If parsing throws or yields a null model, result keeps its empty list and the reply is
        // "[]"; null is returned only when "business" is missing.
        return JSON.toJSONString(result);
    }
}
