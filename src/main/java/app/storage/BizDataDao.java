/*
 * Looks up rows of the diag_biz_data table by business type, account flag and, optionally,
 * business key, and turns each row into a DiagBizDataModel. Rows come back newest UpdateTime
 * first. The stored BusinessData blob goes through BlobCodec.decode and then CryptoUtils.decrypt
 * before it lands in bizData. A single shared instance is built from the context that
 * AppContextHolder returns.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draronex.appcore.database.DiagBizDataModel;

import app.archive.BlobCodec;
import appcontext.AppContextHolder;
import pinyin.CryptoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BizDataDao extends CachedDbAccess {

    /** The same instance under the name most callers use. */
    public static final class Holder {
        public static final BizDataDao INSTANCE = InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        /**
         * Built when InstanceHolder is first initialized, which reading Holder.INSTANCE also
         * triggers, so both names refer to one object.
         */
        public static final BizDataDao instance = new BizDataDao(AppContextHolder.getContext());
    }

    public BizDataDao(Context ctx) { }

    //region 查询诊断业务数据
    public final List<DiagBizDataModel> queryBizData(String bizType, String bizKey, boolean isAccountData) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String whereClause;
        String[] whereArgs;
        // A null or empty bizKey drops the BusinessKey condition, so rows with any key match; the
        // account flag is compared as the text 1 or 0.
        if (TextUtils.isEmpty(bizKey)) {
            whereClause = String.format(Locale.ENGLISH, "%s = ? and %s = ?", "BusinessType", "AccountFlag");
            whereArgs = new String[] {bizType, isAccountData ? "1" : "0"};
        } else {
            whereClause = String.format(Locale.ENGLISH, "%s = ? and %s = ? and %s = ?", "BusinessType", "BusinessKey", "AccountFlag");
            whereArgs = new String[] {bizType, bizKey, isAccountData ? "1" : "0"};
        }
        Cursor cursor = db.query(
                "diag_biz_data",
                null, whereClause, whereArgs, null, null,
                String.format(Locale.ENGLISH, "%s DESC", "UpdateTime"),
                null);

        List<DiagBizDataModel> ls = new ArrayList<>();
        while (cursor != null && cursor.moveToNext()) {
            DiagBizDataModel data = new DiagBizDataModel();
            data.bizType = cursor.getString(cursor.getColumnIndexOrThrow("BusinessType"));
            data.bizKey = cursor.getString(cursor.getColumnIndexOrThrow("BusinessKey"));
            data.isAccountData = cursor.getInt(cursor.getColumnIndexOrThrow("AccountFlag")) == 1;
            byte[] rawData = cursor.getBlob(cursor.getColumnIndexOrThrow("BusinessData"));
            // A row whose blob fails decoding or decryption is logged and skipped, so the list can
            // be shorter than the number of matching rows.
            try {
                data.bizData = CryptoUtils.decrypt(BlobCodec.decode(rawData));
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            ls.add(data);
        }
        if (cursor != null) {
            cursor.close();
        }
        return ls;
    }
    //endregion
}
