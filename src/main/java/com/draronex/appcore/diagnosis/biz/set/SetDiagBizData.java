/*
 * Saves cached business data from a set request, keyed by the model's Guid. The children must
 * contain business, key, isAccount and data. They are converted to a DiagBizDataModel, and the
 * data is encrypted and then encoded before storage. The code first tries an update of an existing
 * row and inserts a full row only when nothing was updated.
 */
package com.draronex.appcore.diagnosis.biz.set;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.appcore.database.DiagBizDataModel;
import com.draronex.appcore.diagnosis.DiagnosisSession;
import com.draronex.appcore.diagnosis.biz.CallAppServiceBiz;
import com.draronex.appcore.diagnosis.biz.CallAppServiceInput;

import app.archive.BlobCodec;
import app.storage.BizDataDao;
import app.storage.CachedDbAccess;
import app.storage.MainDatabaseHelper;
import pinyin.CryptoUtils;

import java.util.Locale;
import java.util.Map;

/**
 * @description app保存诊断业务逻辑数据至本地缓存
 */
public class SetDiagBizData {

    public static final String onProcess(DiagnosisSession session, CallAppServiceInput<Map<String, Object>> input) {
        // All four keys must be present; a missing one gives a null reply rather than the empty
        // success string.
        if (!CallAppServiceBiz.isInputValid(input.body.children, "business", "key", "isAccount", "data")) {
            Log.d("CALL_APP_SERVICE", "FK.SET_DIAG_BIZ_DATA.Error: input invalid.");
            return null;
        }
        String json = JSON.toJSONString(input.body.children);
        DiagBizDataModel model = JSON.parseObject(json, new TypeReference<DiagBizDataModel>() {
        });
        // update or save
        CachedDbAccess dbAccess = BizDataDao.Holder.INSTANCE;
        SQLiteDatabase db = ((MainDatabaseHelper) dbAccess.dbHelper).getWritableDatabase();
        ContentValues values = new ContentValues();
        // The data is encrypted first and then encoded, so readers of this column must decode
        // before decrypting.
        values.put("BusinessData", BlobCodec.encode(CryptoUtils.encrypt(model.bizData)));
        values.put("UpdateTime", System.currentTimeMillis());
        String msg = "FK.SET_DIAG_BIZ_DATA.Success.Update";
        // The update changes only the data and UpdateTime, leaving the type, key, account flag and
        // CreateTime of an existing row as they were.
        boolean result = db.update("diag_biz_data", values, String.format(Locale.ENGLISH, "%s = ?", "Guid"),
                new String[]{model.getGuid()}) > 0;
        // Zero affected rows means no row has this Guid yet, so a complete row is inserted
        // instead.
        if (!result) {
            SQLiteDatabase insertDb = ((MainDatabaseHelper) dbAccess.dbHelper).getWritableDatabase();
            ContentValues insertValues = new ContentValues();
            insertValues.put("Guid", model.getGuid());
            insertValues.put("BusinessType", model.bizType);
            insertValues.put("BusinessKey", model.bizKey);
            insertValues.put("BusinessData", BlobCodec.encode(CryptoUtils.encrypt(model.bizData)));
            insertValues.put("AccountFlag", model.isAccountData ? 1 : 0);
            insertValues.put("UpdateTime", System.currentTimeMillis());
            // UpdateTime and CreateTime come from separate clock reads and can differ by a few
            // milliseconds.
            insertValues.put("CreateTime", System.currentTimeMillis());
            result = insertDb.insert("diag_biz_data", null, insertValues) > 0L;
            msg = "FK.SET_DIAG_BIZ_DATA.Success.Save";
            if (!result) {
                msg = "FK.SET_DIAG_BIZ_DATA.Error: update or save failed.";
            }
        }
        Log.d("CALL_APP_SERVICE", msg);
        // The reply is an empty string whether the update or insert succeeded or failed; the
        // outcome is only logged.
        return "";
    }
}
