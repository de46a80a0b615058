/*
 * Worker that mirrors server-side id/pack bindings into the local _IBM table and answers lookups
 * against it. Its handler messages drive it. onStartChecked schedules 2047 three seconds later.
 * 2047 queries the cloud service with the login session, builds a time-stamped IDMMappingModel per
 * result and posts the list as 2048. 2048 empties and refills the table in one transaction, using
 * the model's declared fields as columns. 2049 parses a JSON payload, formats its idm as hex,
 * looks up the matching row and reports it to the Callback.
 */
package app.ibm;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.DiagnosticAppManager;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.diagnosis.message.CtrlIDMMessage;
import com.draronex.dcloud.IBMConfigService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.IBMBindResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.common.DateFormats;
import com.draronex.diagnostic.common.WorkerMachine;
import com.draronex.settings.UserProfile;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.storage.SettingsDao;

public final class IbmBindHandler extends WorkerMachine {

    /**
     * Receives the first matching row, or null when nothing matched.
     */
    public interface Callback {
        void onResult(IDMMappingModel m);
    }

    public DiagnosticAppManager context;
    public Callback listener;
    /**
     * Supplies the writable database and the query used for the _IBM table.
     */
    public SettingsDao dbManager;

    /**
     * Holds the key of the most recent 2049 lookup, kept after the message is handled.
     */
    public String idmHex;
    public String packName;

    public IbmBindHandler(DiagnosticAppManager context, Callback listener) {
        this.context = context;
        this.listener = listener;
        this.dbManager = new SettingsDao(context.context);
    }

    @Override
    public final void processMessage(Message msg) {
        int what = msg.what;
        // 2047: fetch the bindings from the cloud service.
        if (what == 2047) {

            CallServiceParameter param =
                    new CallServiceParameter();
            param.Content = "name=sb";
            // Becomes empty if any link in the chain is null. The check below then returns before
            // any server call.
            param.SessionID = context != null &&
                    context.clientConfig != null &&
                    context.clientConfig.state != null &&
                    context.clientConfig.state.loginResult != null &&
                    !TextUtils.isEmpty(context.clientConfig.state.loginResult.SessionID) ? context.clientConfig.state.loginResult.SessionID
                    : "";

            String cultureInfo = "";
            if (context != null && context.clientConfig != null &&
                    context.clientConfig.state != null && context.clientConfig.state.profile != null) {
                UserProfile profile = context.clientConfig.state.profile.getUserProfile2();
                if (profile != null && !TextUtils.isEmpty(profile.getCulture())) {
                    cultureInfo = profile.getCulture();
                }
            }
            param.CultureInfo = cultureInfo;
            if (TextUtils.isEmpty(param.SessionID)) {
                return;
            }

            // Dereferenced without null checks; the non-empty session above implies context,
            // clientConfig and state are non-null.
            IBMConfigService service = new IBMConfigService(context.clientConfig.state.profile.getModelProfile().getCloudPadServiceUri());
            OperatingResult baseResult = service.queryIbmBind(param);

            if (baseResult != null && baseResult.Result != null) {
                // Assumes Result is a StateResult whose data is a List<IBMBindResult>; only code 0
                // with non-null data is used.
                StateResult stateResult = (StateResult) baseResult.Result;
                if (stateResult.code == 0 && stateResult.data != null) {
                    List<IBMBindResult> list = (List<IBMBindResult>) stateResult.data;
                    List<IDMMappingModel> mappings = new ArrayList<>();
                    IDMMappingModel mapping;
                    for (IBMBindResult m : list) {
                        mapping
                                = new IDMMappingModel();
                        mapping.idm = m.idm;
                        mapping.packid = m.packid;
                        DateFormats formats = DateFormats.getInstance();
                        // Lazily installs the shared formatter if it is absent, so every mapping
                        // gets the same timestamp pattern.
                        if (formats.dateTimeFormat == null) {
                            formats.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        }
                        mapping.time = formats.dateTimeFormat
                                .format(new Date(System.currentTimeMillis()));

                        mappings.add(mapping);
                    }
                    // Without a handler the fetched list is dropped and nothing is stored.
                    Handler h = getHandlerOrNull();
                    if (h == null) {
                        return;
                    }
                    // Posts the list back as its own message, so the database write runs as a
                    // separate step.
                    Message m = h.obtainMessage();
                    m.what = 2048;
                    m.obj = mappings;
                    h.sendMessage(m);
                }
            }
        } else if (what == 2048) {
            // 2048: replace the stored bindings.
            List<IDMMappingModel> list = (List<IDMMappingModel>) msg.obj;

            // builds "REPLACE INTO _IBM (f1,f2,...)  VALUES (?,?,...);" from the model's declared fields
            StringBuilder builder = new StringBuilder();
            builder.append("REPLACE INTO _IBM");
            builder.append(" (");
            // Only IDMMappingModel's own fields are listed, not those of subclasses. The same
            // array drives both the column list and the binding below, so names and values stay
            // aligned whatever order reflection returns.
            Field[] fields = IDMMappingModel.class.getDeclaredFields();
            for (Field field : fields) {
                builder.append(field.getName());
                builder.append(",");
            }
            // Drops the trailing comma. For example, fields idm, packid and time give "REPLACE
            // INTO _IBM (idm,packid,time)  VALUES (?,?,?);".
            builder.replace(builder.length() - 1, builder.length(), "");
            builder.append(") ");
            builder.append(" VALUES ");
            builder.append("(");
            for (int k = 0; k < fields.length; k++) {
                builder.append("?,");
            }
            builder.replace(builder.length() - 1, builder.length(), "");
            String sql = builder.append(")").append(";").toString();
            Log.i("DatabaseManager", "insert sql : " + sql);

            // try-with-resources closes the statement and then the database after the transaction
            // ends.
            try (SQLiteDatabase db = dbManager.dbHelper.getWritableDatabase();
                 SQLiteStatement statement = db.compileStatement(sql)) {
                db.beginTransaction();
                try {
                    // The delete sits inside the transaction, so an exception rolls back to the
                    // old rows. An empty list leaves the table empty.
                    db.execSQL("DELETE FROM _IBM");
                    for (IDMMappingModel model : list) {
                        for (int k = 0; k < fields.length; k++) {
                            // Every declared field is read and cast to String, so each must be a
                            // String field readable from here. Otherwise the exception aborts the
                            // whole batch.
                            statement.bindString(k + 1, (String) fields[k].get(model));
                        }
                        // executeInsert returns -1 on failure; that row is only logged and the
                        // loop continues.
                        if (statement.executeInsert() < 0L) {
                            Log.i("DatabaseManager", "insert fail ! ");
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (what == 2049) {
            if (listener == null) {
                return;
            }
            String data = (String) msg.obj;
            if (!TextUtils.isEmpty(data)) {
                JSONObject object = JSON.parseObject(data);
                if (!object.isEmpty()) {
                    if (!object.containsKey("data")) {
                        return;
                    }
                    String ctrlDataStr = object.getString("data");
                    if (TextUtils.isEmpty(ctrlDataStr)) {
                        return;
                    }
                    CtrlIDMMessage message = null;
                    try {
                        message = JSON.parseObject(ctrlDataStr, CtrlIDMMessage.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (message == null) {
                        return;
                    }
                    // Zero-pads to eight uppercase hex digits; for example, idm 255 becomes
                    // "0x000000FF".
                    idmHex = String.format(Locale.ENGLISH, "0x%08X", message.idm);
                    packName = message.packName;
                    if (!TextUtils.isEmpty(packName) && !TextUtils.isEmpty(idmHex)) {
                        IDMMappingModel m = null;
                        // sqlEscapeString quotes each value and doubles embedded single quotes.
                        String sql = "SELECT * FROM _IBM WHERE idm=" + DatabaseUtils.sqlEscapeString(idmHex)
                                + " AND packid=" + DatabaseUtils.sqlEscapeString(packName) + ";";
                        try (Cursor cursor = dbManager.query(sql)) {
                            if (cursor != null) {
                                Field[] fields = IDMMappingModel.class.getDeclaredFields();
                                // Only the first matching row is read.
                                if (cursor.moveToNext()) {
                                    IDMMappingModel found = new IDMMappingModel();
                                    // fills each field from the column of the same name
                                    for (Field field : fields) {
                                        String name = field.getName();
                                        // A missing column gives index -1, and getString then
                                        // throws into the outer catch, leaving m null.
                                        int columnIndex = cursor.getColumnIndex(name);
                                        IDMMappingModel.class.getDeclaredField(name);
                                        field.setAccessible(true);
                                        try {
                                            field.set(found, cursor.getString(columnIndex));
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    m = found;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            // Reports the lookup outcome, whether a row or null.
                            listener.onResult(m);//include null
                        }
                        return;
                    }
                }
            }
            // Reached for empty data, an empty JSON object or an empty packName.
            listener.onResult(null);
        }
    }

    @Override
    public final void onStartChecked() throws Exception {
        super.onStartChecked();

        // Without a handler no fetch is ever scheduled.
        Handler handler = getHandlerOrNull();
        if( handler != null ) {
            // this is a delay to query cloud server
            handler.sendEmptyMessageDelayed( 2047, 3000 );
        }
    }

    @Override
    public final void onStopChecked() {
        super.onStopChecked();
    }
}
